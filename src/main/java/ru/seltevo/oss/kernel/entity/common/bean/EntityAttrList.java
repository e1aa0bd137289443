/*
 * Holds the selected item of a list attribute for one entity and spec attribute: the item id in
 * value and its title, which is what toString shows.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Значение-список: id выбранного элемента и его название.
 */
public class EntityAttrList
    extends EntityAttr
{
    private int value;
    private String title;

    public EntityAttrList()
    {
    }

    public EntityAttrList( int entityId, int entitySpecAttrId, int value, String title )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
        this.title = title;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    @Override
    public String toString()
    {
        // A null title prints as an empty string; the item id is never printed.
        return title != null ? title : "";
    }
}
