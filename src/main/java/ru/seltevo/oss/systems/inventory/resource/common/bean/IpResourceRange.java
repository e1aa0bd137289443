/*
 * Free address range of an IP resource, plus the package-level arithmetic that IpResourceNet also
 * uses. Addresses are converted to unsigned BigIntegers, and freeGaps walks the sorted
 * subscriptions to find the unoccupied intervals. newIpRangeList then slices those intervals into
 * fixed-size ranges, converts their ends back to bytes of the resource's width and keeps the
 * ranges whose start passes the prefix filter, until max is reached.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.inet.IpAddress;

/**
 * Свободный диапазон адресов IP-ресурса.
 */
public class IpResourceRange
{
    private int ipResourceId;
    private byte[] addressFrom;
    private byte[] addressTo;

    public IpResourceRange()
    {
    }

    public IpResourceRange( int ipResourceId, byte[] addressFrom, byte[] addressTo )
    {
        this.ipResourceId = ipResourceId;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }

    public void setIpResourceId( int ipResourceId )
    {
        this.ipResourceId = ipResourceId;
    }

    public byte[] getAddressFrom()
    {
        return addressFrom;
    }

    public void setAddressFrom( byte[] addressFrom )
    {
        this.addressFrom = addressFrom;
    }

    public byte[] getAddressTo()
    {
        return addressTo;
    }

    public void setAddressTo( byte[] addressTo )
    {
        this.addressTo = addressTo;
    }

    /**
     * Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0xFF does
     * not make the value negative.
     */
    static BigInteger toNumber( byte[] address )
    {
        return new BigInteger( 1, address );
    }

    /**
     * Converts a number back to exactly length bytes. toByteArray can add a leading zero sign byte
     * or return fewer bytes than needed, so only the lowest copy bytes are right-aligned into a
     * zeroed array. For example, 255 gives [0x00,0xFF] from toByteArray, which becomes
     * [0,0,0,0xFF] for length 4.
     */
    static byte[] toAddress( BigInteger number, int length )
    {
        byte[] bytes = number.toByteArray();
        byte[] result = new byte[length];
        int copy = Math.min( bytes.length, length );
        System.arraycopy( bytes, bytes.length - copy, result, length - copy, copy );
        return result;
    }

    /**
     * Незанятые промежутки ресурса [from, to] (числа адресов); подписки упорядочены по addressFrom.
     */
    static List<BigInteger[]> freeGaps( IpResource resource, List<IpResourceSubscription> subscriptionList )
    {
        // Each entry is a two-element array {from, to} with both ends inclusive.
        List<BigInteger[]> result = new ArrayList<>();
        BigInteger start = toNumber( resource.getAddressFrom() );
        BigInteger end = toNumber( resource.getAddressTo() );
        for( IpResourceSubscription subscription : subscriptionList )
        {
            BigInteger subFrom = toNumber( subscription.getAddressFrom() );
            // A subscription without addressTo occupies only its start address.
            BigInteger subTo = toNumber( subscription.getAddressTo() != null ? subscription.getAddressTo() : subscription.getAddressFrom() );
            // Space between the current start and this subscription is free. The end is clamped to
            // the resource end, so a subscription beyond the pool does not produce a gap past it.
            if( subFrom.compareTo( start ) > 0 )
            {
                result.add( new BigInteger[] { start, subFrom.subtract( BigInteger.ONE ).min( end ) } );
            }
            // Start moves only forward; a subscription that ends before the current start, such as
            // one that overlaps an earlier one, leaves it unchanged.
            if( subTo.compareTo( start ) >= 0 )
            {
                start = subTo.add( BigInteger.ONE );
            }
            // Once the pool is used up, the method returns here, so no tail gap is added. For
            // example, a pool of 10..20 with subscriptions 12..13 and 15..15 gives [10,11],
            // [14,14] and then the tail [16,20].
            if( start.compareTo( end ) > 0 )
            {
                return result;
            }
        }
        // Tail gap after the last subscription; with an empty subscription list, this is the whole
        // resource.
        result.add( new BigInteger[] { start, end } );
        return result;
    }

    static boolean matches( String filter, byte[] address )
    {
        // A null or blank filter accepts every address; otherwise the trimmed filter must be a
        // prefix of the address's text form as produced by IpAddress.toString.
        return filter == null || filter.isBlank() || IpAddress.toString( address ).startsWith( filter.trim() );
    }

    /**
     * Дописывает в result до max свободных диапазонов ресурса по range адресов.
     */
    public static void newIpRangeList( IpResource resource, List<IpResourceSubscription> subscriptionList, String filter, int range, int max,
                                       List<IpResourceRange> result )
    {
        int length = resource.getAddressFrom().length;
        // A range of 0 or less is raised to 1, so the loop always advances.
        BigInteger size = BigInteger.valueOf( Math.max( range, 1 ) );
        int count = 0;
        for( BigInteger[] gap : freeGaps( resource, subscriptionList ) )
        {
            // Unlike subnets, ranges start at the gap start without alignment. For example, gap
            // [10,20] with range 4 gives 10-13 and 14-17, and stops at 18 because 21 > 20.
            for( BigInteger from = gap[0]; from.add( size ).subtract( BigInteger.ONE ).compareTo( gap[1] ) <= 0; from = from.add( size ) )
            {
                // Checked before each candidate, so max 0 or less returns with result unchanged.
                if( count >= max )
                {
                    return;
                }
                byte[] address = toAddress( from, length );
                if( matches( filter, address ) )
                {
                    // The range end is from+size-1, converted back to the same byte width as the
                    // start.
                    result.add( new IpResourceRange( resource.getId(), address, toAddress( from.add( size ).subtract( BigInteger.ONE ), length ) ) );
                    count++;
                }
            }
        }
    }
}
