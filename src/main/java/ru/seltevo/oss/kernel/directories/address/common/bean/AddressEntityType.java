/*
 * Fixed set of address directory element kinds, each tying together a numeric mode code, a
 * settings type string and a table name. Lookup by code scans the constants in declaration order.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.Optional;

/**
 * Типы элементов адресного справочника: код режима (параметр mode старого протокола),
 * тип для ключей настроек "address.&lt;type&gt;" и таблица.
 */
public enum AddressEntityType
{
    CITY( 2, "city", "address_city" ),
    STREET( 3, "street", "address_street" ),
    HOUSE( 4, "house", "address_house" ),
    AREA( 5, "area", "address_area" ),
    QUARTER( 6, "quarter", "address_quarter" ),
    COUNTRY( 7, "country", "address_country" );

    /**
     * Codes run from 2 to 7 and are distinct, so at most one constant matches a given code.
     */
    private final int code;
    private final String type;
    private final String tableName;

    AddressEntityType( int code, String type, String tableName )
    {
        this.code = code;
        this.type = type;
        this.tableName = tableName;
    }

    public int getCode()
    {
        return code;
    }

    public String getType()
    {
        return type;
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * Returns empty for any code without a constant, such as 1 or 8. Code 4 yields HOUSE.
     */
    public static Optional<AddressEntityType> getAddressEntityTypeByCode( int code )
    {
        for( AddressEntityType type : values() )
        {
            if( type.code == code )
            {
                return Optional.of( type );
            }
        }
        return Optional.empty();
    }
}
