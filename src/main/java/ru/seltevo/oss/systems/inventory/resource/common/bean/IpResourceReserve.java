/*
 * Single address of an IP resource held in reserve, with its expiry time kept as a long in
 * milliseconds.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Адрес IP-ресурса, зарезервированный до момента timeTo (мс).
 */
public class IpResourceReserve
{
    private int ipResourceId;
    /**
     * Address bytes are stored by reference; the constructor and setter do not copy them.
     */
    private byte[] address;
    /**
     * The setters accept any long; nothing here compares it with the current time.
     */
    private long timeTo;

    public IpResourceReserve()
    {
    }

    public IpResourceReserve( int ipResourceId, byte[] address, long timeTo )
    {
        this.ipResourceId = ipResourceId;
        this.address = address;
        this.timeTo = timeTo;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }

    public void setIpResourceId( int ipResourceId )
    {
        this.ipResourceId = ipResourceId;
    }

    public byte[] getAddress()
    {
        return address;
    }

    public void setAddress( byte[] address )
    {
        this.address = address;
    }

    public long getTimeTo()
    {
        return timeTo;
    }

    public void setTimeTo( long timeTo )
    {
        this.timeTo = timeTo;
    }
}
