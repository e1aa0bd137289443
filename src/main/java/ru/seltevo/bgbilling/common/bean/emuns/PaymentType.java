package ru.seltevo.bgbilling.common.bean.emuns;

/**
 * Вид оплаты для фильтра транзакций: все, автоплатежи или разовые оплаты.
 */
public enum PaymentType
{
    /**
     * NO_SELECT is the "all" choice. getTitle gives its label text.
     */
    NO_SELECT( "Все" ),
    AUTO( "Автоплатеж" ),
    SINGLE( "Разовая оплата" );

    private final String title;

    private PaymentType( String title )
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
