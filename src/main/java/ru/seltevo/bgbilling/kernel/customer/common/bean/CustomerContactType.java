package ru.seltevo.bgbilling.kernel.customer.common.bean;

/**
 * Вид контакта плательщика; имя в нижнем регистре - ключ в JSON данных плательщика (customer.contact),
 * key - ключ журнала изменений.
 */
public enum CustomerContactType
{
    /**
     * A new kind needs its own journal key here; its JSON key is the lower-case constant name.
     */
    PHONE( "/customer/contact/phone" ),
    EMAIL( "/customer/contact/email" );

    public final String key;

    CustomerContactType( String key )
    {
        this.key = key;
    }
}
