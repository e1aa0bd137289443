/*
 * Flattened view of a house for an address card: titles of its city, street, area and quarter, the
 * house number as text, post index, flat count, floor and entrance ranges, and a list of key-value
 * parameters. The House constructor fills the fields it can derive from a House. Floor range,
 * entrance range and params stay at their defaults until their setters are called.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * Сведения о доме для карточки адреса: названия частей адреса, квартиры, диапазоны и доп. параметры.
 */
public class HouseData
{
    private int id;
    private String cityTitle;
    private String streetTitle;
    private String areaTitle;
    private String quarterTitle;
    private String house;
    private String postIndex;
    private int flatCount;
    /**
     * These start as empty strings and an empty list, so a card that never sets them still reads
     * non-null values. The House constructor does not touch them.
     */
    private String floorRange = "";
    private String entranceRange = "";
    private List<KeyValue> params = new ArrayList<>();

    public HouseData()
    {
    }

    /**
     * @param house дом; null даёт пустые сведения.
     */
    public HouseData( House house )
    {
        // A null house leaves every field at its default: id 0, null titles, null house text and
        // post index, and a flat count of 0.
        if( house != null )
        {
            id = house.getId();
            // Each title falls back to null when the house holds a null reference, which the House
            // setters allow.
            cityTitle = house.getCity() != null ? house.getCity().getTitle() : null;
            streetTitle = house.getStreet() != null ? house.getStreet().getTitle() : null;
            areaTitle = house.getArea() != null ? house.getArea().getTitle() : null;
            quarterTitle = house.getQuarter() != null ? house.getQuarter().getTitle() : null;
            // Number and fraction become one string, so 15 and "/2" give "15/2", and number 0 with
            // "a" gives just "a".
            this.house = house.getHouseFrac();
            postIndex = house.getPostIndex();
            // The flat count is taken from the house's amount field.
            flatCount = house.getAmount();
        }
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getCityTitle()
    {
        return cityTitle;
    }

    public void setCityTitle( String cityTitle )
    {
        this.cityTitle = cityTitle;
    }

    public String getStreetTitle()
    {
        return streetTitle;
    }

    public void setStreetTitle( String streetTitle )
    {
        this.streetTitle = streetTitle;
    }

    public String getAreaTitle()
    {
        return areaTitle;
    }

    public void setAreaTitle( String areaTitle )
    {
        this.areaTitle = areaTitle;
    }

    public String getQuarterTitle()
    {
        return quarterTitle;
    }

    public void setQuarterTitle( String quarterTitle )
    {
        this.quarterTitle = quarterTitle;
    }

    public String getHouse()
    {
        return house;
    }

    public void setHouse( String house )
    {
        this.house = house;
    }

    public String getPostIndex()
    {
        return postIndex;
    }

    public void setPostIndex( String postIndex )
    {
        this.postIndex = postIndex;
    }

    public int getFlatCount()
    {
        return flatCount;
    }

    public void setFlatCount( int flatCount )
    {
        this.flatCount = flatCount;
    }

    public String getFloorRange()
    {
        return floorRange;
    }

    public void setFloorRange( String floorRange )
    {
        this.floorRange = floorRange;
    }

    public String getEntranceRange()
    {
        return entranceRange;
    }

    public void setEntranceRange( String entranceRange )
    {
        this.entranceRange = entranceRange;
    }

    public List<KeyValue> getParams()
    {
        return params;
    }

    public void setParams( List<KeyValue> params )
    {
        this.params = params;
    }
}
