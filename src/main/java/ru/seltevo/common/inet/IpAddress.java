/*
 * Wraps a raw IPv4 or IPv6 byte array with content-based equality, hashing and ordering, so
 * instances can serve as keys in hash and sorted collections. The array is stored and returned as
 * is, so changing its bytes changes the key. The static compare and toString work on bare arrays
 * and are also used by the range set.
 */
package ru.seltevo.common.inet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * IP-адрес (IPv4 или IPv6) в виде байтов.
 */
public class IpAddress
    implements Comparable<IpAddress>
{
    private final byte[] address;

    public IpAddress( byte[] address )
    {
        this.address = address;
    }

    public byte[] getAddress()
    {
        return address;
    }

    /**
     * Сравнение адресов как беззнаковых чисел; более короткий адрес (IPv4) меньше более длинного (IPv6).
     */
    public static int compare( byte[] address1, byte[] address2 )
    {
        if( address1.length != address2.length )
        {
            // Lengths are compared first, so a 4-byte address always sorts before a 16-byte one,
            // whatever the bytes are.
            return Integer.compare( address1.length, address2.length );
        }
        return Arrays.compareUnsigned( address1, address2 );
    }

    /**
     * Текстовая запись адреса: 10.0.0.1 или стандартная запись IPv6; "null" для null.
     */
    public static String toString( byte[] address )
    {
        if( address == null )
        {
            return "null";
        }
        if( address.length == 4 )
        {
            // The & 0xFF mask turns a signed byte such as -64 back into 192 for printing.
            return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
        }
        try
        {
            // A 16-byte array produces an IPv6 literal. Any length other than 4 or 16 throws
            // UnknownHostException and falls back to the array form, for example [1, 2, 3].
            return InetAddress.getByAddress( address ).getHostAddress();
        }
        catch( UnknownHostException ex )
        {
            return Arrays.toString( address );
        }
    }

    @Override
    public int compareTo( IpAddress other )
    {
        return compare( address, other.address );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof IpAddress && Arrays.equals( address, ((IpAddress)obj).address );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( address );
    }

    @Override
    public String toString()
    {
        return toString( address );
    }
}
