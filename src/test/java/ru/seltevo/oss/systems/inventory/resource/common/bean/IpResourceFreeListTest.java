/*
 * Checks free address ranges and free subnets of a sixteen-address IP resource, .0 to .15. One
 * subscription takes its first three addresses, .0 to .2. Ranges and nets are collected into
 * caller-supplied lists.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Свободные диапазоны и подсети IP-ресурса в обход занятых подписками адресов.
 */
public class IpResourceFreeListTest
{
    /**
     * Builds a four-byte address; the casts wrap values above 127 into negative bytes.
     */
    private static byte[] ip( int a, int b, int c, int d )
    {
        return new byte[] { (byte)a, (byte)b, (byte)c, (byte)d };
    }

    @Test
    public void freeRangesAndNets()
    {
        IpResource resource = new IpResource().setId( 5 ).setAddressFrom( ip( 10, 0, 0, 0 ) ).setAddressTo( ip( 10, 0, 0, 15 ) );
        List<IpResourceSubscription> subscriptions = List.of(
            new IpResourceSubscription().setAddressFrom( ip( 10, 0, 0, 0 ) ).setAddressTo( ip( 10, 0, 0, 2 ) ) );

        List<IpResourceRange> ranges = new ArrayList<>();
        // After .0 to .2, the free space is .3 to .15. The first expected range, .3 to .6, holds
        // four addresses, and three ranges are expected in all.
        IpResourceRange.newIpRangeList( resource, subscriptions, null, 4, 10, ranges );
        assertEquals( 3, ranges.size() );
        assertArrayEquals( ip( 10, 0, 0, 3 ), ranges.get( 0 ).getAddressFrom() );
        assertArrayEquals( ip( 10, 0, 0, 6 ), ranges.get( 0 ).getAddressTo() );

        List<IpResourceNet> nets = new ArrayList<>();
        // One net is expected. It starts at .4, not at the free .3; .4 is the first address after
        // the taken ones that is a multiple of four.
        IpResourceNet.newIpResourceNetList( resource, subscriptions, null, 30, 1, nets );
        assertEquals( 1, nets.size() );
        assertArrayEquals( ip( 10, 0, 0, 4 ), nets.get( 0 ).getAddress() );
    }
}
