/*
 * Holds the owning city of an address item as an IdTitle. `setCityId` and `copy` build new IdTitle
 * objects rather than changing the current one, so an IdTitle passed to `setCity` elsewhere is not
 * altered by them.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент адресного справочника, принадлежащий городу (улица, район, квартал).
 */
public abstract class AddressCityItem
    extends AddressPrefixSuffix
{
    private IdTitle city = new IdTitle();

    public IdTitle getCity()
    {
        return city;
    }

    public AddressCityItem setCity( IdTitle city )
    {
        this.city = city;
        return this;
    }

    public int getCityId()
    {
        // Throws NullPointerException if `setCity` was given null.
        return city.getId();
    }

    public AddressCityItem setCityId( int cityId )
    {
        // The new IdTitle keeps the current title next to the new id.
        this.city = new IdTitle( cityId, city.getTitle() );
        return this;
    }

    protected void copy( AddressCityItem from )
    {
        super.copy( from );
        city = new IdTitle( from.getCity().getId(), from.getCity().getTitle() );
    }
}
