/*
 * House in the address directory, holding its country, city, area, quarter and street as id-title
 * pairs, plus the house number, a text fraction, post index, counts and a comment. The number and
 * fraction are stored apart. setHouseAndFrac fills both from text such as "15/2" through the
 * static parser getHouseAndFrac, and getHouseFrac joins them back. Setters return House for
 * chaining, and from makes a shallow copy.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.Optional;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * Дом адресного справочника: улица, номер с дробью, район и квартал, почтовый индекс.
 */
@DirectoryItem( eventClass = HouseModifiedEvent.class, serviceClass = AddressService.class )
public class House
    extends Id
{
    /**
     * Each reference starts as an empty IdTitle rather than null, but the setters store null as
     * given. The opt methods wrap the current value in Optional for callers that must allow for
     * that.
     */
    private IdTitle country = new IdTitle();
    private IdTitle city = new IdTitle();
    private IdTitle area = new IdTitle();
    private IdTitle quarter = new IdTitle();
    private IdTitle street = new IdTitle();
    private int house;
    /**
     * setFrac turns null into an empty string, and the parser never returns a null fraction.
     */
    private String frac = "";
    private String postIndex;
    private int amount;
    private int podCount;
    private String comment;

    @Override
    public House setId( int id )
    {
        super.setId( id );
        return this;
    }

    public IdTitle getCountry()
    {
        return country;
    }

    public House setCountry( IdTitle country )
    {
        this.country = country;
        return this;
    }

    public Optional<IdTitle> optCountry()
    {
        return Optional.ofNullable( country );
    }

    public IdTitle getCity()
    {
        return city;
    }

    public House setCity( IdTitle city )
    {
        this.city = city;
        return this;
    }

    public House setCityId( int cityId )
    {
        // Only the id is replaced and the current city title is kept. A new IdTitle is built, so
        // an object shared with another house is left unchanged. If city was null, the title
        // becomes null.
        this.city = new IdTitle( cityId, city != null ? city.getTitle() : null );
        return this;
    }

    public Optional<IdTitle> optCity()
    {
        return Optional.ofNullable( city );
    }

    public IdTitle getArea()
    {
        return area;
    }

    public House setArea( IdTitle area )
    {
        this.area = area;
        return this;
    }

    public House setAreaId( int areaId )
    {
        // Unlike setCityId, this drops the title: the area becomes an IdTitle with the given id
        // and a null title.
        this.area = new IdTitle( areaId, null );
        return this;
    }

    public Optional<IdTitle> optArea()
    {
        return Optional.ofNullable( area );
    }

    public IdTitle getQuarter()
    {
        return quarter;
    }

    public House setQuarter( IdTitle quarter )
    {
        this.quarter = quarter;
        return this;
    }

    public House setQuarterId( int quarterId )
    {
        this.quarter = new IdTitle( quarterId, null );
        return this;
    }

    public Optional<IdTitle> optQuarter()
    {
        return Optional.ofNullable( quarter );
    }

    public IdTitle getStreet()
    {
        return street;
    }

    public House setStreet( IdTitle street )
    {
        this.street = street;
        return this;
    }

    public House setStreetId( int streetId )
    {
        this.street = new IdTitle( streetId, null );
        return this;
    }

    public Optional<IdTitle> optStreet()
    {
        return Optional.ofNullable( street );
    }

    public int getHouse()
    {
        return house;
    }

    public House setHouse( int house )
    {
        this.house = house;
        return this;
    }

    public String getFrac()
    {
        return frac;
    }

    public House setFrac( String frac )
    {
        this.frac = frac != null ? frac : "";
        return this;
    }

    /**
     * Номер дома с дробью, например "15/2"; для дома без номера - только дробь.
     */
    public String getHouseFrac()
    {
        // A number of zero or below is left out, so house 0 with fraction "a" gives "a", and house
        // 15 with "/2" gives "15/2". No separator is added between number and fraction.
        return (house > 0 ? String.valueOf( house ) : "") + (frac != null ? frac : "");
    }

    public House setHouseAndFrac( String houseAndFrac )
    {
        // Number and fraction are replaced together from one parse. The casts match the Integer at
        // index 0 and the String at index 1 that the parser returns.
        Object[] hf = getHouseAndFrac( houseAndFrac );
        this.house = (Integer)hf[0];
        this.frac = (String)hf[1];
        return this;
    }

    /**
     * Разбирает строку "номер+дробь": ведущие цифры - номер дома, остаток - дробь.
     *
     * @return массив из номера (Integer, 0 если цифр нет) и дроби (String, не null).
     */
    public static Object[] getHouseAndFrac( String houseAndFrac )
    {
        // Null is read as empty, which gives number 0 and fraction "".
        String value = houseAndFrac != null ? houseAndFrac.trim() : "";
        int index = 0;
        while( index < value.length() && Character.isDigit( value.charAt( index ) ) )
        {
            index++;
        }
        // At most the first nine digits are parsed, which keeps the value within int range, while
        // the fraction still starts after all the digits. " 15/2 " trims to "15/2", the digits
        // stop at index 2, and the result is 15 and "/2". "1234567890A" gives 123456789 and "A".
        int number = index > 0 ? Integer.parseInt( value.substring( 0, Math.min( index, 9 ) ) ) : 0;
        return new Object[] { number, value.substring( index ) };
    }

    public String getPostIndex()
    {
        return postIndex;
    }

    public House setPostIndex( String postIndex )
    {
        this.postIndex = postIndex;
        return this;
    }

    public int getAmount()
    {
        return amount;
    }

    public House setAmount( int amount )
    {
        this.amount = amount;
        return this;
    }

    public int getPodCount()
    {
        return podCount;
    }

    public House setPodCount( int podCount )
    {
        this.podCount = podCount;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public House setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    /**
     * Copies every field, but the five IdTitle references are shared with the source rather than
     * duplicated. A null source gives a new House with its defaults.
     */
    public static House from( House from )
    {
        House result = new House();
        if( from != null )
        {
            result.setId( from.getId() );
            result.country = from.country;
            result.city = from.city;
            result.area = from.area;
            result.quarter = from.quarter;
            result.street = from.street;
            result.house = from.house;
            result.frac = from.frac;
            result.postIndex = from.postIndex;
            result.amount = from.amount;
            result.podCount = from.podCount;
            result.comment = from.comment;
        }
        return result;
    }
}
