/*
 * Enumerates contract parameter types, each with its numeric code, a display title and the name of
 * its value table. getType() maps a code back to a constant and never returns null.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Тип параметра договора (поле pt таблицы contract_parameters_pref) и таблица его значений.
 */
public enum ContractParameterPrefType
{
    /**
     * TYPE_UNKNOWN and TYPE_SEPARATOR carry no table name, so getTableName() returns null for
     * them.
     */
    TYPE_UNKNOWN( 0, "Неизвестный", null ),
    TYPE_TEXT( 1, "Текст", "contract_parameter_type_1" ),
    TYPE_ADDRESS( 2, "Адрес", "contract_parameter_type_2" ),
    TYPE_EMAIL( 3, "E-mail", "contract_parameter_type_3" ),
    TYPE_SERVICING_PERSON( 4, "Обслуживающее лицо", "contract_parameter_type_4" ),
    TYPE_FLAG( 5, "Флаг", "contract_parameter_type_5" ),
    TYPE_DATE( 6, "Дата", "contract_parameter_type_6" ),
    TYPE_LIST( 7, "Список", "contract_parameter_type_7" ),
    TYPE_CONTRACT_REF( 8, "Договор", "contract_parameter_type_8" ),
    TYPE_PHONE( 9, "Телефон", "contract_parameter_type_phone" ),
    TYPE_SEPARATOR( 10, "Разделитель", null ),
    TYPE_MULTILIST( 11, "Мультисписок", "contract_parameter_type_multilist" );

    private final int id;
    private final String title;
    private final String tableName;

    ContractParameterPrefType( int id, String title, String tableName )
    {
        this.id = id;
        this.title = title;
        this.tableName = tableName;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * Linear scan over values(); the codes are distinct, so at most one matches. getType( 9 )
     * gives TYPE_PHONE, while an unused code such as 12 gives TYPE_UNKNOWN.
     */
    public static ContractParameterPrefType getType( int id )
    {
        for( ContractParameterPrefType type : values() )
        {
            if( type.id == id )
            {
                return type;
            }
        }
        return TYPE_UNKNOWN;
    }
}
