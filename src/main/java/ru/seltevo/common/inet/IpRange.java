/*
 * Holds an inclusive range of IP addresses as two raw byte arrays and tests whether an address
 * falls inside it using IpAddress.compare.
 */
package ru.seltevo.common.inet;

/**
 * Диапазон IP-адресов [addressFrom, addressTo], границы включаются.
 */
public class IpRange
{
    public final byte[] addressFrom;

    public final byte[] addressTo;

    public IpRange( byte[] addressFrom, byte[] addressTo )
    {
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
    }

    public boolean contains( byte[] address )
    {
        // The length check runs first, so an address of another length (4 bytes against a 16-byte
        // range) is never inside, whatever the comparisons would say.
        return address.length == addressFrom.length && IpAddress.compare( addressFrom, address ) <= 0
               && IpAddress.compare( address, addressTo ) <= 0;
    }

    @Override
    public String toString()
    {
        return IpAddress.toString( addressFrom ) + "-" + IpAddress.toString( addressTo );
    }
}
