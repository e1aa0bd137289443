/*
 * Mutable bean for one house address. It holds the ids of the area, quarter and street, each with
 * an optional loaded AddressItem, plus a numeric house number, a separate fraction string and a
 * comment.
 */
package seltevo.billing.server.admin.bean;

import ru.seltevo.common.model.Id;

public class AddressHouse extends Id
{
    /**
     * Each of the three ids pairs with an AddressItem field below; setting one does not update the
     * other.
     */
    private int areaId;
    private int quarterId;
    private int streetId;
    /**
     * Held as an int; anything non-numeric about the house goes into frac.
     */
    private int house;
    private String frac;
    private String comment;
    /**
     * Filled separately from the ids and stays null until set.
     */
    private AddressItem addressArea;
    private AddressItem addressQuarter;
    private AddressItem addressStreet;

    public int getAreaId()
    {
        return areaId;
    }

    public void setAreaId( int areaId)
    {
        this.areaId = areaId;
    }

    public int getQuarterId()
    {
        return quarterId;
    }

    public void setQuarterId( int quarterId)
    {
        this.quarterId = quarterId;
    }

    public int getStreetId()
    {
        return streetId;
    }

    public void setStreetId( int streetId)
    {
        this.streetId = streetId;
    }

    public int getHouse()
    {
        return house;
    }

    public void setHouse( int house)
    {
        this.house = house;
    }

    public String getFrac()
    {
        return frac;
    }

    public void setFrac( String frac)
    {
        this.frac = frac;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment)
    {
        this.comment = comment;
    }

    public AddressItem getAddressArea()
    {
        return addressArea;
    }

    public void setAddressArea( AddressItem addressArea)
    {
        this.addressArea = addressArea;
    }

    public AddressItem getAddressQuarter()
    {
        return addressQuarter;
    }

    public void setAddressQuarter( AddressItem addressQuarter)
    {
        this.addressQuarter = addressQuarter;
    }

    public AddressItem getAddressStreet()
    {
        return addressStreet;
    }

    public void setAddressStreet( AddressItem addressStreet)
    {
        this.addressStreet = addressStreet;
    }
}
