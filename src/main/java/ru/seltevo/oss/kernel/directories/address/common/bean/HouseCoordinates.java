/*
 * Latitude and longitude of a house, keyed by the house id. It is a plain mutable holder with an
 * empty constructor and one that sets all three fields.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Географические координаты дома.
 */
public class HouseCoordinates
{
    private int houseId;
    /**
     * There is no range check, so any double is stored, and an unset value reads as 0.0.
     */
    private double latitude;
    private double longitude;

    public HouseCoordinates()
    {
    }

    public HouseCoordinates( int houseId, double latitude, double longitude )
    {
        this.houseId = houseId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId( int houseId )
    {
        this.houseId = houseId;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude( double latitude )
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude( double longitude )
    {
        this.longitude = longitude;
    }
}
