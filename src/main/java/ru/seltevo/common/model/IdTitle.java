/*
 * Id subclass adding a title and serving as a list item; its setters return IdTitle so setId and
 * setTitle chain without a cast.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Бин с кодом и названием.
 */
public class IdTitle
    extends Id
    implements ListItem
{
    private static final long serialVersionUID = 1L;

    /** Элемент "не выбрано" для списков выбора. */
    public static final IdTitle NO_SELECT = new IdTitle( -1, "----" );

    protected String title;

    public IdTitle()
    {
    }

    public IdTitle( int id, String title )
    {
        super( id );
        this.title = title;
    }

    /**
     * Covariant override that only narrows the return type so chaining keeps IdTitle.
     */
    @Override
    public IdTitle setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public IdTitle setTitle( String title )
    {
        this.title = title;
        return this;
    }

    /** Простой IdTitle с кодом и названием этого бина. */
    public IdTitle toIdTitle()
    {
        // Copies only id and title, so the copy is a plain IdTitle even when this bean is a
        // subclass.
        return new IdTitle( getId(), getTitle() );
    }

    @Override
    public String toString()
    {
        // Returns the title alone, null for a bean built with the default constructor.
        return title;
    }
}
