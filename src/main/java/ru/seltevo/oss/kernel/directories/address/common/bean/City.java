/*
 * City in the address directory, linked to its country both by an id and by a Country object, plus
 * a position index. Setters are overridden to return City so calls can be chained, and from makes
 * a copy that shares the Country instance with the source.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem( eventClass = CityModifiedEvent.class, serviceClass = AddressService.class )
public class City
    extends AddressPrefixSuffix
{
    /**
     * countryId and country are set independently: setCountryId does not touch country, and
     * setCountry does not touch countryId, so the two can differ until both are set.
     */
    private int countryId;
    private Country country;
    private int positionIndex;

    public int getCountryId()
    {
        return countryId;
    }

    public City setCountryId( int countryId )
    {
        this.countryId = countryId;
        return this;
    }

    public Country getCountry()
    {
        return country;
    }

    public City setCountry( Country country )
    {
        this.country = country;
        return this;
    }

    public int getPositionIndex()
    {
        return positionIndex;
    }

    public City setPositionIndex( int positionIndex )
    {
        this.positionIndex = positionIndex;
        return this;
    }

    @Override
    public City setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public City setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public City setTitlePrefix( String titlePrefix )
    {
        super.setTitlePrefix( titlePrefix );
        return this;
    }

    @Override
    public City setTitleSuffix( String titleSuffix )
    {
        super.setTitleSuffix( titleSuffix );
        return this;
    }

    /**
     * Besides the shared fields from copy, this takes over countryId, country and positionIndex.
     * The Country reference is shared rather than duplicated, so a change to it shows in both
     * cities. Null input gives a new City with countryId 0.
     */
    public static City from( City city )
    {
        City result = new City();
        if( city != null )
        {
            result.copy( city );
            result.countryId = city.countryId;
            result.country = city.country;
            result.positionIndex = city.positionIndex;
        }
        return result;
    }
}
