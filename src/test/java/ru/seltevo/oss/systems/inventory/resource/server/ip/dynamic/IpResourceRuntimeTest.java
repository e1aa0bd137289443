/*
 * Checks address handout by an IP category built over a single runtime resource of four addresses,
 * .0 to .3. Both edge addresses are marked reserved, and .1 is already occupied by a subscription.
 * A single reserve takes the one address left, a second reserve finds nothing, and freeing .1
 * brings the occupied count to zero.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRuntime;

/**
 * Выдача адресов категорией: занятые и крайние (резервные) адреса пропускаются, резерв исчерпывается.
 */
public class IpResourceRuntimeTest
{
    @Test
    public void reserveSkipsOccupied()
    {
        IpResource resource = new IpResource().setId( 3 ).setCategoryId( 1 )
            .setAddressFrom( new byte[] { 10, 0, 0, 0 } ).setAddressTo( new byte[] { 10, 0, 0, 3 } ).setReserveStart( true ).setReserveEnd( true );
        IpResourceRuntime runtime = new IpResourceRuntime( resource,
            List.of( new IpResourceSubscriptionRuntime( 1, new byte[] { 10, 0, 0, 1 }, null ) ), new ArrayList<>() );
        IpCategoryRuntime category = new IpCategoryRuntime( 1, new IpCategoryRuntime[0], new IpResourceRuntime[] { runtime } );

        // The size of 2 counts .1 and .2. The reserved edges .0 and .3 are left out, while the
        // occupied .1 still counts.
        assertEquals( 2, category.getSize() );
        // An address inside the range maps back to resource id 3.
        assertEquals( 3, category.getIpResourceId( new byte[] { 10, 0, 0, 2 }, System.currentTimeMillis() ) );

        // .1 is occupied, so .2 is the only address the reserve can return.
        IpResourceReserve reserve = category.reserve( 60000 );
        assertArrayEquals( new byte[] { 10, 0, 0, 2 }, reserve.getAddress() );
        // The reserve is counted apart from occupied addresses.
        assertEquals( 1, category.getReservedCount() );
        // Nothing is left to hand out, so a second reserve returns null.
        assertNull( category.reserve( 60000 ) );

        // Releases .1, held by subscription 1 since construction.
        runtime.free( 1, new byte[] { 10, 0, 0, 1 }, null, true );
        assertEquals( 0, category.getOccupiedCount() );
    }
}
