/*
 * Autopayment modes, each with the integer code stored in the database and a display title.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Режим автоплатежа договора.
 */
public enum AutopaymentMode
{
    OFF( 0, "Отключен" ),
    AUTO( 1, "По балансу" ),
    WEEK( 2, "Еженедельно" ),
    MONTH( 3, "Ежемесячно" );

    private final int code;
    private final String title;

    AutopaymentMode( int code, String title )
    {
        this.code = code;
        this.title = title;
    }

    public int getCode()
    {
        return code;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Scans the four constants in order; an unknown code such as 7 falls back to OFF instead of
     * failing, so an unexpected stored value reads as OFF.
     */
    public static AutopaymentMode getAutopaymentModeByCode( int code )
    {
        for( AutopaymentMode mode : values() )
        {
            if( mode.code == code )
            {
                return mode;
            }
        }
        return OFF;
    }
}
