package ru.seltevo.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.RangeUtils;

/**
 * Неизменяемый набор периодов действия объектов (код объекта и время начала/конца в миллисекундах,
 * 0 - открытая граница). Изменения возвращают новый массив периодов, из которого наследник строит
 * новый набор.
 */
public abstract class AbstractPeriodItemSet<I extends AbstractPeriodItemSet.PeriodItem>
{
    /**
     * Период действия объекта с кодом {@code id}.
     */
    public static class PeriodItem
    {
        public final int id;

        public final long timeFrom;

        public final long timeTo;

        public PeriodItem( int id, long timeFrom, long timeTo )
        {
            this.id = id;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }

        public PeriodItem( int id, Date timeFrom, Date timeTo )
        {
            // A null date becomes 0, the open boundary.
            this( id, timeFrom != null ? timeFrom.getTime() : 0, timeTo != null ? timeTo.getTime() : 0 );
        }

        public StringBuilder toString( StringBuilder sb )
        {
            // 0 is printed as null, the same as an open boundary.
            return sb.append( id ).append( ": " ).append( timeFrom == 0 ? "null" : new Date( timeFrom ) ).append( " - " )
                     .append( timeTo == 0 ? "null" : new Date( timeTo ) );
        }

        @Override
        public String toString()
        {
            return toString( new StringBuilder() ).toString();
        }
    }

    private final Logger logger = LogManager.getLogger( getClass() );

    private final Class<I> clazz;

    protected final I[] entries;

    protected AbstractPeriodItemSet( Class<I> clazz, List<I> entryList )
    {
        this.clazz = clazz;
        // Generic arrays cannot be created directly. newArray builds one of the real element
        // class, so the cast to I[] holds.
        this.entries = entryList.toArray( newArray( entryList.size() ) );
    }

    protected AbstractPeriodItemSet( Class<I> clazz, I[] entries )
    {
        this.clazz = clazz;
        // The array is kept as given, without copying. The set relies on the caller not changing
        // it later.
        this.entries = entries;
    }

    protected Logger getLogger()
    {
        return logger;
    }

    @SuppressWarnings("unchecked")
    private I[] newArray( int size )
    {
        return (I[])Array.newInstance( clazz, size );
    }

    /**
     * Действует ли период в момент {@code millis}.
     */
    protected abstract boolean containsMillis( I item, long millis );

    /**
     * Один ли это период (для замены и удаления).
     */
    protected abstract boolean isCoincide( I item, I other );

    /**
     * Returns a new array one element longer, with item last. entries itself is never changed.
     */
    protected I[] add( I item )
    {
        I[] result = newArray( entries.length + 1 );
        System.arraycopy( entries, 0, result, 0, entries.length );
        result[entries.length] = item;
        return result;
    }

    /**
     * Периоды, где совпадающий с {@code item} заменён им (или добавлен, если совпадающего нет).
     */
    protected I[] update( I item )
    {
        // Only the first coinciding period is replaced. The clone keeps entries untouched.
        I[] result = entries.clone();
        for( int i = 0; i < result.length; i++ )
        {
            if( isCoincide( result[i], item ) )
            {
                result[i] = item;
                return result;
            }
        }
        return add( item );
    }

    protected I[] remove( I item )
    {
        // Every coinciding period is removed, not just the first. With none, the result is an
        // equal copy.
        List<I> result = new ArrayList<>( entries.length );
        for( I entry : entries )
        {
            if( !isCoincide( entry, item ) )
            {
                result.add( entry );
            }
        }
        return result.toArray( newArray( result.size() ) );
    }

    /**
     * Периоды, пересекающиеся с [timeFrom, timeTo], по коду объекта (при нескольких - последний).
     */
    public Map<Integer, I> map( long timeFrom, long timeTo )
    {
        // p is passed to RangeUtils.intersectionAnd for every entry. Here only whether that call
        // returns null is used.
        final long[] p = { 0, 0 };
        Map<Integer, I> result = new HashMap<>();
        for( I entry : entries )
        {
            if( RangeUtils.intersectionAnd( p, entry.timeFrom, entry.timeTo, timeFrom, timeTo ) != null )
            {
                // A later period with the same id overwrites an earlier one in the map.
                result.put( entry.id, entry );
            }
        }
        return result;
    }

    /**
     * Действует ли в момент {@code millis} хотя бы один объект из {@code ids}.
     */
    public boolean contains( long millis, Set<Integer> ids )
    {
        // An empty ids set gives false.
        for( I entry : entries )
        {
            if( ids.contains( entry.id ) && containsMillis( entry, millis ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Действуют ли в момент {@code time} все объекты из {@code ids}.
     */
    public boolean containsAll( Date time, Set<Integer> ids )
    {
        final long millis = time.getTime();
        // An empty ids set gives true. The cost is the size of ids times the number of periods.
        for( Integer id : ids )
        {
            boolean found = false;
            for( I entry : entries )
            {
                // Comparing int with Integer unboxes id, so a null in ids throws
                // NullPointerException.
                if( entry.id == id && containsMillis( entry, millis ) )
                {
                    found = true;
                    break;
                }
            }
            if( !found )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Число периодов объекта {@code id}, пересекающихся с [timeFrom, timeTo].
     */
    public int count( int id, long timeFrom, long timeTo )
    {
        final long[] p = { 0, 0 };
        int result = 0;
        for( I entry : entries )
        {
            // Each overlapping period counts, so two periods of one id in the range count as 2.
            if( entry.id == id && RangeUtils.intersectionAnd( p, entry.timeFrom, entry.timeTo, timeFrom, timeTo ) != null )
            {
                result++;
            }
        }
        return result;
    }
}
