/*
 * Holds a house reference for one entity and spec attribute: the house id, set by the constructor,
 * and a display title that only setTitle fills in.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Ссылка на дом адресного справочника.
 */
public class EntityAttrHouse
    extends EntityAttr
{
    private int houseId;
    private String title;

    public EntityAttrHouse()
    {
    }

    public EntityAttrHouse( int entityId, int entitySpecAttrId, int houseId )
    {
        super( entityId, entitySpecAttrId );
        this.houseId = houseId;
    }

    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId( int houseId )
    {
        this.houseId = houseId;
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
        // An unset title prints as an empty string, so a house carrying only its id shows nothing.
        return title != null ? title : "";
    }
}
