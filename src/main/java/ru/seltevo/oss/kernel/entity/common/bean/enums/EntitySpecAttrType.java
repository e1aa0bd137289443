package ru.seltevo.oss.kernel.entity.common.bean.enums;

import java.util.Optional;

/**
 * Типы атрибутов сущности; код хранится в столбце type спецификации атрибута. Коды списка, даты, e-mail,
 * телефона и мультисписка - те, по которым фильтры поиска договоров (ContractFilter_*) берут свои параметры.
 */
public enum EntitySpecAttrType
{
    /**
     * Codes do not follow declaration order. Lookup goes by code, not ordinal, so reordering
     * constants is harmless, but changing a code changes the meaning of stored values.
     */
    TEXT( 1, "Текст" ),
    INT( 2, "Целое число" ),
    LIST( 4, "Список" ),
    DATE( 5, "Дата" ),
    HOUSE( 3, "Дом" ),
    ADDRESS( 6, "Адрес" ),
    EMAIL( 9, "E-mail" ),
    CONTRACT( 8, "Договор" ),
    PHONE( 10, "Телефон" ),
    MULTILIST( 11, "Мультисписок" ),
    BOOLEAN( 7, "Флаг" ),
    SERVICING_PERSON( 12, "Обслуживающий персонал" ),
    SEPARATOR( 13, "Разделитель" );

    private final int code;
    private final String title;

    EntitySpecAttrType( int code, String title )
    {
        this.code = code;
        this.title = title;
    }

    public int getCode()
    {
        return code;
    }

    public String getTypeTitle()
    {
        return title;
    }

    /**
     * An unknown code gives an empty Optional rather than an exception.
     */
    public static Optional<EntitySpecAttrType> optEntitySpecAttrType( int code )
    {
        for( EntitySpecAttrType type : values() )
        {
            if( type.code == code )
            {
                return Optional.of( type );
            }
        }
        return Optional.empty();
    }
}
