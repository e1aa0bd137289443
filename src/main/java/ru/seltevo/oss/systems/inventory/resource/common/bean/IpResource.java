/*
 * IP address pool: a range of raw address bytes with prefix length, validity period, network
 * settings as strings, reserve and dynamic flags, a config string and a comment. Its setters
 * return this for chaining. IpResourceNet and IpResourceRange read addressFrom and addressTo to
 * compute free subnets and ranges, and they take the address width from the byte length.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * IP-ресурс: диапазон адресов (addressFrom..addressTo, байты адреса) с маской, шлюзом и DNS на период.
 */
public class IpResource
    extends Id
{
    private int categoryId;
    /**
     * Big-endian address bytes. Callers in this package read their length as the address width: 4
     * bytes gives 32 bits and 16 bytes gives 128. The start and end arrays are expected to have
     * the same length.
     */
    private byte[] addressFrom;
    private byte[] addressTo;
    /**
     * Prefix length of the pool network, held as a short; it is independent of the mask passed to
     * IpResourceNet.newIpResourceNetList.
     */
    private short prefixLength;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Mask, router and DNS are kept as strings; nothing here parses them.
     */
    private String subnetMask;
    private String router;
    private String dns;
    /**
     * The reserveStart, reserveEnd and dynamic flags are only stored here; freeGaps does not read
     * them when computing free space.
     */
    private boolean reserveStart;
    private boolean reserveEnd;
    private boolean dynamic;
    private String config;
    private String comment;

    /**
     * Narrows the return type so setId can start a setter chain on IpResource.
     */
    @Override
    public IpResource setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public IpResource setCategoryId( int categoryId )
    {
        this.categoryId = categoryId;
        return this;
    }

    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    /**
     * Stores the caller's array reference without copying, so later changes to that array show
     * through this object.
     */
    public IpResource setAddressFrom( byte[] addressFrom )
    {
        this.addressFrom = addressFrom;
        return this;
    }

    public byte[] getAddressTo()
    {
        return addressTo;
    }

    /**
     * Stores the caller's array reference without copying; freeGaps reads this value as the
     * inclusive upper bound of the pool.
     */
    public IpResource setAddressTo( byte[] addressTo )
    {
        this.addressTo = addressTo;
        return this;
    }

    public short getPrefixLength()
    {
        return prefixLength;
    }

    public IpResource setPrefixLength( short prefixLength )
    {
        this.prefixLength = prefixLength;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public IpResource setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public IpResource setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public String getSubnetMask()
    {
        return subnetMask;
    }

    public IpResource setSubnetMask( String subnetMask )
    {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getRouter()
    {
        return router;
    }

    public IpResource setRouter( String router )
    {
        this.router = router;
        return this;
    }

    public String getDns()
    {
        return dns;
    }

    public IpResource setDns( String dns )
    {
        this.dns = dns;
        return this;
    }

    public boolean isReserveStart()
    {
        return reserveStart;
    }

    public IpResource setReserveStart( boolean reserveStart )
    {
        this.reserveStart = reserveStart;
        return this;
    }

    public boolean isReserveEnd()
    {
        return reserveEnd;
    }

    public IpResource setReserveEnd( boolean reserveEnd )
    {
        this.reserveEnd = reserveEnd;
        return this;
    }

    public boolean isDynamic()
    {
        return dynamic;
    }

    public IpResource setDynamic( boolean dynamic )
    {
        this.dynamic = dynamic;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public IpResource setConfig( String config )
    {
        this.config = config;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public IpResource setComment( String comment )
    {
        this.comment = comment;
        return this;
    }
}
