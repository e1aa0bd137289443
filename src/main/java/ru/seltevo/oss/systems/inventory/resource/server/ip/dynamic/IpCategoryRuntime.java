/*
 * Holds a category tree of IP resources in memory and answers over a whole subtree: which resource
 * holds an address at a given moment, how many addresses exist, are occupied or are reserved, and
 * it reserves free addresses. Each operation visits the category's own resources first, then
 * recurses into the children in array order, so reservation fills earlier resources before later
 * ones. The arrays given to the constructor are kept and returned as they are.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;

/**
 * Категория IP-ресурсов в памяти: свои ресурсы и вложенные категории (обходятся после своих ресурсов).
 */
public class IpCategoryRuntime
{
    public final int id;
    private final IpCategoryRuntime[] children;
    private final IpResourceRuntime[] resources;

    public IpCategoryRuntime( int id, IpCategoryRuntime[] children, IpResourceRuntime[] resources )
    {
        this.id = id;
        this.children = children;
        this.resources = resources;
    }

    public IpCategoryRuntime[] getChildren()
    {
        // Returns the array itself, not a copy.
        return children;
    }

    /**
     * Id ресурса категории (или вложенной), содержащего адрес в момент millis, или -1.
     */
    public int getIpResourceId( byte[] address, long millis )
    {
        for( IpResourceRuntime resource : resources )
        {
            if( resource.contains( address, millis ) )
            {
                return resource.id;
            }
        }
        for( IpCategoryRuntime child : children )
        {
            // A child's answer counts only when it is greater than 0. A -1 from one child moves on
            // to the next child.
            int result = child.getIpResourceId( address, millis );
            if( result > 0 )
            {
                return result;
            }
        }
        return -1;
    }

    /**
     * @return сколько ещё осталось зарезервировать.
     */
    public int reserve( List<IpResourceReserve> list, long millis, long timeout, int max )
    {
        for( IpResourceRuntime resource : resources )
        {
            // Stops as soon as the quota is used up. For example, with max 3, a first resource
            // that grants 2 leaves 1, a second that grants 1 leaves 0, and the children are never
            // visited.
            if( max <= 0 )
            {
                return max;
            }
            max = resource.reserve( list, millis, timeout, max );
        }
        for( IpCategoryRuntime child : children )
        {
            if( max <= 0 )
            {
                return max;
            }
            max = child.reserve( list, millis, timeout, max );
        }
        return max;
    }

    /**
     * Один свободный адрес на timeout мс или null.
     */
    public IpResourceReserve reserve( long timeout )
    {
        List<IpResourceReserve> list = new ArrayList<>( 1 );
        // The current time is the moment checked against each resource's validity dates.
        reserve( list, System.currentTimeMillis(), timeout, 1 );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Число адресов; Long.MIN_VALUE - больше, чем помещается в long.
     */
    public long getSize()
    {
        long result = 0;
        for( IpResourceRuntime resource : resources )
        {
            long size = resource.getSize();
            // Sizes are never negative, so a wrapped sum shows up as result + size < result; for
            // example, Long.MAX_VALUE plus 1 turns negative. Either that or a child's own sentinel
            // makes the whole subtree report Long.MIN_VALUE.
            if( size == Long.MIN_VALUE || result + size < result )
            {
                return Long.MIN_VALUE;
            }
            result += size;
        }
        for( IpCategoryRuntime child : children )
        {
            long size = child.getSize();
            if( size == Long.MIN_VALUE || result + size < result )
            {
                return Long.MIN_VALUE;
            }
            result += size;
        }
        return result;
    }

    public long getOccupiedCount()
    {
        return Arrays.stream( resources ).mapToLong( IpResourceRuntime::getOccupiedCount ).sum()
               + Arrays.stream( children ).mapToLong( IpCategoryRuntime::getOccupiedCount ).sum();
    }

    public long getReservedCount()
    {
        return Arrays.stream( resources ).mapToLong( IpResourceRuntime::getReservedCount ).sum()
               + Arrays.stream( children ).mapToLong( IpCategoryRuntime::getReservedCount ).sum();
    }

    @Override
    public String toString()
    {
        return "IpCategoryRuntime[id=" + id + ", children=" + children.length + ", resources=" + resources.length + "]";
    }
}
