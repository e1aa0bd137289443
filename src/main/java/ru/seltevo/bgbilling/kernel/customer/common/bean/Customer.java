/*
 * Payer bean: an id from the base type, a payer type, the raw JSON data string and a contract
 * count, with chaining setters. Nested enums give the type codes stored for a payer and the JSON
 * pointer paths of the named fields with their labels. Another nested enum gives the path of the
 * private person's passport document.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Плательщик: тип и данные в JSON (поле data таблицы customer).
 */
public class Customer
    extends Id
{
    /**
     * Тип плательщика, в таблице - строковый код.
     */
    public enum CustomerType
    {
        /**
         * getType returns these short codes; defineType accepts them and the constant names.
         */
        FIZ_CUSTOMER( "fiz" ),
        JUR_CUSTOMER( "jur" );

        private final String type;

        CustomerType( String type )
        {
            this.type = type;
        }

        public String getType()
        {
            return type;
        }

        /**
         * Неизвестный или пустой код считается физическим лицом.
         */
        public static CustomerType defineType( String type )
        {
            // Matching is exact and case-sensitive. "jur" and "JUR_CUSTOMER" give a legal entity,
            // while "Jur", null or any other value gives FIZ_CUSTOMER.
            return JUR_CUSTOMER.type.equals( type ) || JUR_CUSTOMER.name().equals( type ) ? JUR_CUSTOMER : FIZ_CUSTOMER;
        }
    }

    /**
     * Пути (JSON pointer) полей в данных плательщика; они же ключи журнала изменений.
     */
    public enum Keys
    {
        /**
         * Every path starts with /customer; the director keys sit one level deeper, under
         * /customer/director.
         */
        NAME( "/customer/title", "Наименование" ),
        INN( "/customer/inn", "ИНН" ),
        KPP( "/customer/kpp", "КПП" ),
        OGRN( "/customer/ogrn", "ОГРН" ),
        U_ADDRESS( "/customer/uAddress", "Юридический адрес" ),
        P_ADDRESS( "/customer/pAddress", "Почтовый адрес" ),
        DIRECTOR_NAME( "/customer/director/name", "ФИО руководителя" ),
        DIRECTOR_POSITION( "/customer/director/position", "Должность руководителя" ),
        LAST_NAME( "/customer/lastName", "Фамилия" ),
        FIRST_NAME( "/customer/firstName", "Имя" ),
        MIDDLE_NAME( "/customer/middleName", "Отчество" ),
        BIRTHDAY( "/customer/birthday", "Дата рождения" );

        private final String key;
        private final String description;

        Keys( String key, String description )
        {
            this.key = key;
            this.description = description;
        }

        public String description()
        {
            return description;
        }

        public String key()
        {
            return key;
        }
    }

    /**
     * Документы физического лица в данных плательщика.
     */
    public enum CustomerFizDocument
    {
        PASSPORT_RF( "/customer/document/passportRF" );

        private final String key;

        CustomerFizDocument( String key )
        {
            this.key = key;
        }

        public String key()
        {
            return key;
        }
    }

    /**
     * New beans count as a private person until a type is set.
     */
    private CustomerType customerType = CustomerType.FIZ_CUSTOMER;
    /**
     * The unparsed JSON text of the payer; null until set.
     */
    private String data;
    private int contractCount;

    public Customer()
    {
    }

    @Override
    public Customer setId( int id )
    {
        super.setId( id );
        return this;
    }

    public CustomerType getCustomerType()
    {
        return customerType;
    }

    public Customer setCustomerType( CustomerType customerType )
    {
        this.customerType = customerType;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public Customer setData( String data )
    {
        this.data = data;
        return this;
    }

    public int getContractCount()
    {
        return contractCount;
    }

    public Customer setContractCount( int contractCount )
    {
        this.contractCount = contractCount;
        return this;
    }
}
