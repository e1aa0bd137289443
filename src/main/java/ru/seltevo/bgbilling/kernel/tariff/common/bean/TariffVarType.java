/*
 * Lists the four variable types, each with a stored code and a display title;
 * getTariffVarTypeByCode maps a stored code back to its constant.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Тип переменной тарифного плана; код хранится в колонке tariff_vars.type.
 */
public enum TariffVarType
{
    MULT( "mult", "Множитель" ),
    RANGE( "range", "Диапазон" ),
    COST( "cost", "Стоимость" ),
    INET_OPTION( "inet_option", "Опция Inet" );

    private final String code;
    private final String title;

    private TariffVarType( String code, String title )
    {
        this.code = code;
        this.title = title;
    }

    public String getCode()
    {
        return code;
    }

    public String getTitle()
    {
        return title;
    }

    public static TariffVarType getTariffVarTypeByCode( String code )
    {
        // Scans the constants in order and compares with case-sensitive equals, so "Cost" or a
        // null code returns null rather than throwing.
        for( TariffVarType type : values() )
        {
            if( type.code.equals( code ) )
            {
                return type;
            }
        }
        return null;
    }
}
