/*
 * Free subnet of an IP resource: resource id, network address bytes and prefix length. Its static
 * method takes the free gaps from IpResourceRange.freeGaps, cuts them into subnets aligned to the
 * subnet size and converts each one back to bytes with IpResourceRange.toAddress. It then keeps
 * the subnets that pass IpResourceRange.matches, up to a cap.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.math.BigInteger;
import java.util.List;

/**
 * Свободная подсеть IP-ресурса: адрес сети и длина префикса.
 */
public class IpResourceNet
{
    private int ipResourceId;
    private byte[] address;
    /**
     * Prefix length of the subnet, not a dotted mask.
     */
    private int mask;

    public IpResourceNet()
    {
    }

    public IpResourceNet( int ipResourceId, byte[] address, int mask )
    {
        this.ipResourceId = ipResourceId;
        this.address = address;
        this.mask = mask;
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

    public int getMask()
    {
        return mask;
    }

    public void setMask( int mask )
    {
        this.mask = mask;
    }

    /**
     * Дописывает в result до max свободных подсетей ресурса с длиной префикса mask (выровненных по размеру подсети).
     */
    public static void newIpResourceNetList( IpResource resource, List<IpResourceSubscription> subscriptionList, String filter, int mask, int max,
                                             List<IpResourceNet> result )
    {
        // Address width is taken from the resource start bytes, so the result addresses have the
        // same length as the resource's.
        int length = resource.getAddressFrom().length;
        // Subnet size is 2^(bits - mask); for example, 4 bytes and mask 30 give 2^2 = 4 addresses.
        // A mask above the bit width clamps the exponent to 0, which gives single-address subnets.
        BigInteger size = BigInteger.ONE.shiftLeft( Math.max( length * 8 - mask, 0 ) );
        int count = 0;
        for( BigInteger[] gap : IpResourceRange.freeGaps( resource, subscriptionList ) )
        {
            // Rounds the gap start up to the next multiple of size, so every subnet is aligned.
            // For example, gap start 10 and size 4 give (10+3)/4*4 = 12.
            BigInteger from = gap[0].add( size ).subtract( BigInteger.ONE ).divide( size ).multiply( size );
            // Each subnet [from, from+size-1] must fit inside the gap end, so a gap shorter than
            // one aligned subnet yields nothing. For example, gap [10,20] with size 4 gives
            // subnets starting at 12 and 16, then stops because 20+3 > 20.
            for( ; from.add( size ).subtract( BigInteger.ONE ).compareTo( gap[1] ) <= 0; from = from.add( size ) )
            {
                // The cap is checked before each candidate, so max 0 or less adds nothing. The
                // count covers only entries added by this call, not entries already in result.
                if( count >= max )
                {
                    return;
                }
                byte[] address = IpResourceRange.toAddress( from, length );
                // Candidates the filter rejects do not count toward max, so the scan continues
                // through later subnets.
                if( IpResourceRange.matches( filter, address ) )
                {
                    result.add( new IpResourceNet( resource.getId(), address, mask ) );
                    count++;
                }
            }
        }
    }
}
