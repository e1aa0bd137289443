/*
 * Filters address attributes over the base filter's spec attribute ids, adding city, street and
 * house ids, house and frac text, pod, flat and room.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * Адрес: город, улица, дом (номер и дробь), подъезд, квартира, комната; незаданные части не учитываются.
 */
public class FilterEntityAttrAddress
    extends FilterEntityAttr
{
    /**
     * With the no-argument constructor the int parts are 0 and the string parts null.
     */
    private int cityId;
    private int streetId;
    private int houseId;
    /**
     * House and frac are text, held apart from the houseId reference.
     */
    private String house;
    private String frac;
    private int pod;
    private String flat;
    private String room;

    public FilterEntityAttrAddress()
    {
    }

    /**
     * Passes the id set to the base unchanged and stores every part as given, so null strings stay
     * null.
     */
    public FilterEntityAttrAddress( Set<Integer> entitySpecAttrIds, int cityId, int streetId, int houseId, String house, String frac, int pod, String flat, String room )
    {
        super( entitySpecAttrIds );
        this.cityId = cityId;
        this.streetId = streetId;
        this.houseId = houseId;
        this.house = house;
        this.frac = frac;
        this.pod = pod;
        this.flat = flat;
        this.room = room;
    }

    public int getCityId()
    {
        return cityId;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }

    public int getStreetId()
    {
        return streetId;
    }

    public void setStreetId( int streetId )
    {
        this.streetId = streetId;
    }

    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId( int houseId )
    {
        this.houseId = houseId;
    }

    public String getHouse()
    {
        return house;
    }

    public void setHouse( String house )
    {
        this.house = house;
    }

    public String getFrac()
    {
        return frac;
    }

    public void setFrac( String frac )
    {
        this.frac = frac;
    }

    public int getPod()
    {
        return pod;
    }

    public void setPod( int pod )
    {
        this.pod = pod;
    }

    public String getFlat()
    {
        return flat;
    }

    public void setFlat( String flat )
    {
        this.flat = flat;
    }

    public String getRoom()
    {
        return room;
    }

    public void setRoom( String room )
    {
        this.room = room;
    }
}
