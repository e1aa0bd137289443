/*
 * Lists the three kinds of contract tariff counter, each with a fixed display title returned by
 * getTitle.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Вид счётчика тарифа договора.
 */
public enum TariffCounterType
{
    CONTRACT( "Договор" ),
    ACCOUNT( "Лицевой счёт" ),
    COUNTER( "Счётчик" );

    private final String title;

    private TariffCounterType( String title )
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
