/*
 * Tracks, for one IP resource, which addresses subscriptions have taken and which are reserved for
 * a while. Addresses are treated as unsigned BigIntegers in the range first..last. Subscriptions
 * enter through occipie (the constructor replays the static list, then the dynamic one) and leave
 * through free. reserve scans from a cursor kept between calls, skips occupied and reserved
 * numbers and wraps to first, so successive calls hand out addresses in turn. Reserves expire only
 * when reserve or getReservedCount runs.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRuntime;

/**
 * Состояние адресов одного IP-ресурса в памяти: занятые подписками (статическими - диапазонами,
 * динамическими - по адресу) и временно зарезервированные. Методы синхронизированы.
 */
public class IpResourceRuntime
{
    public final int id;
    public final int categoryId;

    /**
     * The byte length of the resource's addresses. Every converted address is padded to this
     * length, and an address of another length is never contained.
     */
    private final int length;
    private final BigInteger first;
    private final BigInteger last;
    private final long dateFrom;
    private final long dateTo;

    /**
     * Занятые диапазоны: начало - [конец, id подписки].
     */
    private final TreeMap<BigInteger, Object[]> occupied = new TreeMap<>();
    /**
     * Резерв: адрес - момент окончания резерва.
     */
    private final Map<BigInteger, Long> reserved = new HashMap<>();
    private BigInteger cursor;

    public IpResourceRuntime( IpResource resource, List<IpResourceSubscriptionRuntime> dynamicList, List<IpResourceSubscriptionRuntime> staticList )
    {
        this.id = resource.getId();
        this.categoryId = resource.getCategoryId();
        this.length = resource.getAddressFrom().length;
        BigInteger from = new BigInteger( 1, resource.getAddressFrom() );
        BigInteger to = new BigInteger( 1, resource.getAddressTo() );
        // The reserve flags exclude the edge addresses. For example, ends numbered 0 and 255 with
        // both flags set give first 1, last 254, and 254 usable addresses.
        this.first = resource.isReserveStart() ? from.add( BigInteger.ONE ) : from;
        this.last = resource.isReserveEnd() ? to.subtract( BigInteger.ONE ) : to;
        // A value of 0 means no bound. contains and reserve test dateFrom and dateTo only when
        // they are > 0.
        this.dateFrom = resource.getDateFrom() != null ? resource.getDateFrom().getTime() : 0;
        // dateTo is moved to the last millisecond of its day by adding 86400000 − 1 = 86399999 ms.
        this.dateTo = resource.getDateTo() != null ? resource.getDateTo().getTime() + 24L * 3600 * 1000 - 1 : 0;
        this.cursor = first;
        for( IpResourceSubscriptionRuntime s : staticList )
        {
            // Static subscriptions go in first. A dynamic one with the same start address then
            // replaces that entry, because occupied is keyed by the start.
            occipie( s.id, s.addressFrom, s.addressTo, false );
        }
        for( IpResourceSubscriptionRuntime s : dynamicList )
        {
            occipie( s.id, s.addressFrom, s.addressTo, true );
        }
    }

    private static BigInteger toNumber( byte[] address )
    {
        return new BigInteger( 1, address );
    }

    private byte[] toAddress( BigInteger number )
    {
        // toByteArray is signed and minimal: 255 becomes the two bytes 0,255, and 1 becomes a
        // single byte. Copying the low bytes right-aligned into a zeroed array of the given length
        // handles both cases; with length 4, 255 becomes 0,0,0,255.
        byte[] bytes = number.toByteArray();
        byte[] result = new byte[length];
        int copy = Math.min( bytes.length, length );
        System.arraycopy( bytes, bytes.length - copy, result, length - copy, copy );
        return result;
    }

    /**
     * Ресурс действует в момент millis и содержит адрес.
     */
    public boolean contains( byte[] address, long millis )
    {
        if( address.length != length || (dateFrom > 0 && millis < dateFrom) || (dateTo > 0 && millis > dateTo) )
        {
            return false;
        }
        BigInteger n = toNumber( address );
        return n.compareTo( first ) >= 0 && n.compareTo( last ) <= 0;
    }

    public synchronized void occipie( long subscriptionId, byte[] addressFrom, byte[] addressTo, boolean dynamic )
    {
        BigInteger from = toNumber( addressFrom );
        // A null addressTo means a single address, stored as the range from..from.
        BigInteger to = addressTo != null ? toNumber( addressTo ) : from;
        occupied.put( from, new Object[] { to, subscriptionId } );
        // Only the reserve on the start address is cleared. Other addresses in the range keep any
        // reserves until those expire.
        reserved.remove( from );
    }

    public synchronized void free( long subscriptionId, byte[] addressFrom, byte[] addressTo, boolean dynamic )
    {
        Object[] range = occupied.get( toNumber( addressFrom ) );
        // A subscriptionId ≤ 0 frees the range whichever subscription holds it. A positive id
        // frees it only if it matches the stored owner. range[1] is a Long because occipie boxed
        // its long id. addressTo and dynamic play no part in the lookup.
        if( range != null && (subscriptionId <= 0 || ((Long)range[1]) == subscriptionId) )
        {
            occupied.remove( toNumber( addressFrom ) );
        }
    }

    private boolean isOccupied( BigInteger n )
    {
        Map.Entry<BigInteger, Object[]> e = occupied.floorEntry( n );
        // Only the nearest range starting at or before n is checked. With {5: [8, id]}, n = 7 is
        // occupied and n = 9 is not.
        return e != null && ((BigInteger)e.getValue()[0]).compareTo( n ) >= 0;
    }

    private void expireReserves( long now )
    {
        for( Iterator<Long> it = reserved.values().iterator(); it.hasNext(); )
        {
            // Entries whose end time is ≤ now are removed, so a reserve is gone at exactly its end
            // moment.
            if( it.next() <= now )
            {
                it.remove();
            }
        }
    }

    /**
     * Резервирует до max свободных адресов на timeout мс (от момента millis), добавляя их в list.
     *
     * @return сколько ещё осталось зарезервировать.
     */
    public synchronized int reserve( List<IpResourceReserve> list, long millis, long timeout, int max )
    {
        // The validity window is checked against millis, while the expiry times below come from
        // the current clock.
        if( (dateFrom > 0 && millis < dateFrom) || (dateTo > 0 && millis > dateTo) )
        {
            return max;
        }
        long now = System.currentTimeMillis();
        expireReserves( now );
        BigInteger size = last.subtract( first ).add( BigInteger.ONE );
        BigInteger n = cursor;
        // checked limits the scan to size steps, so each address is looked at once per call even
        // after wrapping, and an empty range takes no steps. For example, with first 1, last 4,
        // cursor 3 and max 2, if 3 and 4 are free both are reserved and the cursor ends at 5.
        for( BigInteger checked = BigInteger.ZERO; max > 0 && checked.compareTo( size ) < 0; checked = checked.add( BigInteger.ONE ) )
        {
            if( n.compareTo( last ) > 0 )
            {
                n = first;
            }
            if( !isOccupied( n ) && !reserved.containsKey( n ) )
            {
                reserved.put( n, now + timeout );
                list.add( new IpResourceReserve( id, toAddress( n ), now + timeout ) );
                max--;
            }
            n = n.add( BigInteger.ONE );
        }
        // The cursor may end past last. The next call wraps it to first on its first step.
        cursor = n;
        return max;
    }

    /**
     * Число адресов ресурса; Long.MIN_VALUE - больше, чем помещается в long.
     */
    public long getSize()
    {
        // max(0) covers a range emptied by the reserve flags; for example, a single address with
        // both flags set gives last < first. A bitLength below 64 means the value fits in a long,
        // while 2^64 addresses has bitLength 65 and yields the sentinel.
        BigInteger size = last.subtract( first ).add( BigInteger.ONE ).max( BigInteger.ZERO );
        return size.bitLength() < 64 ? size.longValue() : Long.MIN_VALUE;
    }

    public synchronized long getOccupiedCount()
    {
        long result = 0;
        for( Map.Entry<BigInteger, Object[]> e : occupied.entrySet() )
        {
            // Each range counts end − start + 1 addresses.
            result += ((BigInteger)e.getValue()[0]).subtract( e.getKey() ).longValue() + 1;
        }
        return result;
    }

    public synchronized long getReservedCount()
    {
        // Stale reserves are expired first, so the count covers only live ones.
        expireReserves( System.currentTimeMillis() );
        return reserved.size();
    }

    @Override
    public String toString()
    {
        return "IpResourceRuntime[id=" + id + ", categoryId=" + categoryId + "]";
    }
}
