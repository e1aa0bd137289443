package ru.seltevo.oss.kernel.entity.common.bean.enums;

import java.util.Optional;

/**
 * Типы атрибутов сущности; код хранится в столбце type спецификации атрибута.
 */
public enum EntitySpecAttrType
{
    TEXT( 1, "Текст" ),
    INT( 2, "Целое число" ),
    LIST( 3, "Список" ),
    DATE( 4, "Дата" ),
    HOUSE( 5, "Дом" ),
    ADDRESS( 6, "Адрес" ),
    EMAIL( 7, "E-mail" ),
    CONTRACT( 8, "Договор" ),
    PHONE( 9, "Телефон" ),
    MULTILIST( 10, "Мультисписок" ),
    BOOLEAN( 11, "Флаг" ),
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
