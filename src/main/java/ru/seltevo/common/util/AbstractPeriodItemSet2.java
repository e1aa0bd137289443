package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Неизменяемый набор периодов (время начала/конца в миллисекундах); коды объектов периода
 * наследник извлекает функциями. Изменения возвращают новый массив периодов.
 */
public abstract class AbstractPeriodItemSet2<I extends AbstractPeriodItemSet2.PeriodItem>
{
    /**
     * Период действия.
     */
    public static class PeriodItem
    {
        public final long timeFrom;

        public final long timeTo;

        public PeriodItem( long timeFrom, long timeTo )
        {
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }
    }

    private final Logger logger = LogManager.getLogger( getClass() );

    protected final I[] entries;

    protected AbstractPeriodItemSet2( List<I> entryList )
    {
        // Calls the subclass newArray from the constructor, before subclass fields are
        // initialised.
        this.entries = entryList.toArray( newArray( entryList.size() ) );
    }

    protected AbstractPeriodItemSet2( I[] entries )
    {
        // The array is kept as given, without copying.
        this.entries = entries;
    }

    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Must return an array of exactly size elements whose runtime type accepts I. It is also
     * called from the constructor, so it must not depend on subclass fields.
     */
    protected abstract I[] newArray( int size );

    protected abstract boolean containsMillis( I item, long millis );

    protected abstract boolean isCoincide( I item, I other );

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
        // Every coinciding period is removed, not just the first.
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
     * Коды ({@code converter}) периодов, действующих в момент {@code millis}.
     */
    protected Set<Integer> ids( Function<I, Integer> converter, long millis )
    {
        Set<Integer> result = new HashSet<>();
        // A null predicate accepts every period.
        ids( converter, null, millis, result );
        return result;
    }

    /**
     * Добавляет в {@code result} коды периодов, действующих в момент {@code millis} и принятых
     * {@code predicate} (null - всех).
     */
    protected void ids( Function<I, Integer> converter, Predicate<I> predicate, long millis, Set<Integer> result )
    {
        for( I entry : entries )
        {
            // containsMillis is checked first, so predicate only sees periods active at millis.
            if( containsMillis( entry, millis ) && (predicate == null || predicate.test( entry )) )
            {
                // The same code from several periods is added once. A null from converter adds
                // null to the set.
                result.add( converter.apply( entry ) );
            }
        }
    }

    /**
     * Действует ли в момент {@code time} период хотя бы одного из кодов {@code ids}.
     */
    protected boolean contains( Function<I, Integer> converter, Date time, Set<Integer> ids )
    {
        // time must not be null. An empty ids set gives false.
        final long millis = time.getTime();
        for( I entry : entries )
        {
            if( containsMillis( entry, millis ) && ids.contains( converter.apply( entry ) ) )
            {
                return true;
            }
        }
        return false;
    }
}
