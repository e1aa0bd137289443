/*
 * Holds an address value of an entity attribute: either a house from the directory with flat,
 * room, entrance and floor, or a free-text address with houseId left at 0. title keeps the
 * displayed text and formatKey names the format used to build it. toString returns the title.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Адрес: дом справочника (houseId &gt; 0) с квартирой, комнатой, подъездом и этажом,
 * либо произвольный адрес текстом (houseId = 0). title - адрес, собранный по формату formatKey.
 */
public class EntityAttrAddress
    extends EntityAttr
{
    private int houseId;
    /**
     * Text fields start as "" rather than null; pod starts at 0, floor at -100 and formatKey at
     * null.
     */
    private String flat = "";
    private String room = "";
    private int pod;
    private int floor = -100;
    private String comment = "";
    private String title = "";
    private String formatKey;

    public EntityAttrAddress()
    {
    }

    /**
     * Leaves houseId at 0 and title empty, so the value starts as an empty free-text address.
     */
    public EntityAttrAddress( int entityId, int entitySpecAttrId )
    {
        super( entityId, entitySpecAttrId );
    }

    /**
     * Произвольный адрес, заданный текстом.
     */
    public EntityAttrAddress( int entityId, int entitySpecAttrId, String title )
    {
        // houseId stays 0 here, which gives the free-text form.
        super( entityId, entitySpecAttrId );
        this.title = title;
    }

    public int getHouseId()
    {
        return houseId;
    }

    public EntityAttrAddress setHouseId( int houseId )
    {
        this.houseId = houseId;
        return this;
    }

    public String getFlat()
    {
        return flat;
    }

    public EntityAttrAddress setFlat( String flat )
    {
        this.flat = flat;
        return this;
    }

    public String getRoom()
    {
        return room;
    }

    public EntityAttrAddress setRoom( String room )
    {
        this.room = room;
        return this;
    }

    public int getPod()
    {
        return pod;
    }

    public EntityAttrAddress setPod( int pod )
    {
        this.pod = pod;
        return this;
    }

    public int getFloor()
    {
        return floor;
    }

    public EntityAttrAddress setFloor( int floor )
    {
        this.floor = floor;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public EntityAttrAddress setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public EntityAttrAddress setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getFormatKey()
    {
        return formatKey;
    }

    public EntityAttrAddress setFormatKey( String formatKey )
    {
        this.formatKey = formatKey;
        return this;
    }

    @Override
    public String toString()
    {
        // A null title becomes "", so toString never returns null.
        return title != null ? title : "";
    }
}
