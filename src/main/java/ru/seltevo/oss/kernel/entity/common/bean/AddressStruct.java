/*
 * Mutable holder for the parts of an address as text, plus a house id, the full address and a map
 * of extra parameters, meant for filling address-format macros. Each setter returns this so an
 * address can be built in one chain. The static toTitle helper joins a prefix, a title and a
 * suffix into one name.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Части адреса в текстовом виде для подстановки в формат адреса (макросы ${city}, ${street}...).
 */
public class AddressStruct
{
    private String index;
    private String country;
    private String city;
    private String area;
    private String quarter;
    private String street;
    private String house;
    private String frac;
    private String flat;
    private String room;
    private String pod;
    private String floor;
    private String comment;
    /**
     * Plain int, so it reads 0 until set.
     */
    private int houseId;
    private String fullAddress;
    /**
     * Starts empty, and setParamMap swaps null for a new empty map, so getParamMap never returns
     * null.
     */
    private Map<String, String> paramMap = new HashMap<>();

    public String getIndex()
    {
        return index;
    }

    public AddressStruct setIndex( String index )
    {
        this.index = index;
        return this;
    }

    public String getCountry()
    {
        return country;
    }

    public AddressStruct setCountry( String country )
    {
        this.country = country;
        return this;
    }

    public String getCity()
    {
        return city;
    }

    public AddressStruct setCity( String city )
    {
        this.city = city;
        return this;
    }

    public String getArea()
    {
        return area;
    }

    public AddressStruct setArea( String area )
    {
        this.area = area;
        return this;
    }

    public String getQuarter()
    {
        return quarter;
    }

    public AddressStruct setQuarter( String quarter )
    {
        this.quarter = quarter;
        return this;
    }

    public String getStreet()
    {
        return street;
    }

    public AddressStruct setStreet( String street )
    {
        this.street = street;
        return this;
    }

    public String getHouse()
    {
        return house;
    }

    public AddressStruct setHouse( String house )
    {
        this.house = house;
        return this;
    }

    public String getFrac()
    {
        return frac;
    }

    public AddressStruct setFrac( String frac )
    {
        this.frac = frac;
        return this;
    }

    public String getFlat()
    {
        return flat;
    }

    public AddressStruct setFlat( String flat )
    {
        this.flat = flat;
        return this;
    }

    public String getRoom()
    {
        return room;
    }

    public AddressStruct setRoom( String room )
    {
        this.room = room;
        return this;
    }

    public String getPod()
    {
        return pod;
    }

    public AddressStruct setPod( String pod )
    {
        this.pod = pod;
        return this;
    }

    public String getFloor()
    {
        return floor;
    }

    public AddressStruct setFloor( String floor )
    {
        this.floor = floor;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public AddressStruct setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getHouseId()
    {
        return houseId;
    }

    public AddressStruct setHouseId( int houseId )
    {
        this.houseId = houseId;
        return this;
    }

    public String getFullAddress()
    {
        return fullAddress;
    }

    public AddressStruct setFullAddress( String fullAddress )
    {
        this.fullAddress = fullAddress;
        return this;
    }

    public Map<String, String> getParamMap()
    {
        return paramMap;
    }

    public AddressStruct setParamMap( Map<String, String> paramMap )
    {
        this.paramMap = paramMap != null ? paramMap : new HashMap<>();
        return this;
    }

    /**
     * Название с префиксом и суффиксом через пробел; пустые части пропускаются.
     */
    public static String toTitle( String prefix, String title, String suffix )
    {
        // Blank or null parts are skipped, the others are trimmed, and one space goes only between
        // parts kept. Example: ("st.", " Main ", "") gives "st. Main", and three blank parts give
        // "".
        StringBuilder sb = new StringBuilder();
        for( String part : new String[] { prefix, title, suffix } )
        {
            if( part != null && !part.isBlank() )
            {
                if( sb.length() > 0 )
                {
                    sb.append( ' ' );
                }
                sb.append( part.trim() );
            }
        }
        return sb.toString();
    }
}
