/*
 * Models objects that name, by id, the descriptions they depend on or conflict with, and checks
 * those links across a list of instances. TieResolver maps an instance to its description and id,
 * a Ranger gives each instance's period, and Utils combines them: checkAdd tests an instance about
 * to join a list, checkRemove one about to leave it. Each check gathers every broken link into
 * maps keyed by description and throws a single TieUnresolvedException. Flags pick the checks, and
 * CHECK_RANGE limits them to instances whose periods overlap.
 */
package ru.seltevo.common.model;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.util.Ranger;

/**
 * Объект со связями: коды объектов, от которых он зависит, и коды несовместимых с ним.
 */
public interface Tied
{
    /**
     * Ids of descriptions that must be present alongside this one; null is treated as none by both
     * checks.
     */
    public Set<Integer> getDepends();

    /**
     * Ids of descriptions that may not coexist with this one; null counts as none, and checkAdd
     * tests the link in both directions.
     */
    public Set<Integer> getIncompatible();

    /**
     * Переход от экземпляра (например, продукта) к его связанному описанию (спецификации).
     */
    public interface TieResolver<T, S extends Tied>
    {
        public S resolve( T t );

        /**
         * Compared with ids in getDepends and getIncompatible; checkRemove calls it even when
         * resolve(T) returns null.
         */
        public int resolveId( T t );

        /**
         * Used only to describe a missing dependency; returning null puts the bare id in the
         * report.
         */
        public S resolve( Integer id );
    }

    /**
     * Нарушенные связи: для каждого описания - неудовлетворённые зависимости и несовместимые
     * с ним описания (или их коды, если описание не найдено).
     */
    public class TieUnresolvedException
        extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * Keys are descriptions; values mix descriptions and Integer ids for links whose
         * description could not be resolved.
         */
        private final Map<Tied, Set<Object>> dependsUnresolved;
        private final Map<Tied, Set<Object>> incompatibleUnresolved;

        public TieUnresolvedException( Map<Tied, Set<Object>> dependsUnresolved, Map<Tied, Set<Object>> incompatibleUnresolved )
        {
            super( "Нарушены зависимости или несовместимости" );
            // Null maps become empty ones, so checkRemove can pass null for incompatibilities and
            // the getters never return null.
            this.dependsUnresolved = dependsUnresolved != null ? dependsUnresolved : Collections.emptyMap();
            this.incompatibleUnresolved = incompatibleUnresolved != null ? incompatibleUnresolved : Collections.emptyMap();
        }

        public Map<? extends Tied, Set<Object>> getDependsUnresolved()
        {
            return dependsUnresolved;
        }

        public Map<? extends Tied, Set<Object>> getIncompatibleUnresolved()
        {
            return incompatibleUnresolved;
        }
    }

    /**
     * Проверка связей набора экземпляров, действующих в периодах (ranger даёт начало и конец
     * периода, null - открытая граница). Флаги проверки: CHECK_DEPENDS, CHECK_INCOMPATIBLE,
     * CHECK_RANGE (учитывать только пересекающиеся по периоду экземпляры).
     */
    public class Utils<T, S extends Tied>
    {
        /**
         * Bit flags combined with |, e.g. CHECK_DEPENDS | CHECK_INCOMPATIBLE | CHECK_RANGE = 14
         * runs every check.
         */
        public static final int CHECK_DEPENDS = 2;
        public static final int CHECK_INCOMPATIBLE = 4;
        public static final int CHECK_RANGE = 8;

        private final TieResolver<T, S> resolver;
        /**
         * May be null, which turns CHECK_RANGE off.
         */
        private final Ranger<T, Date> ranger;

        public Utils( TieResolver<T, S> resolver, Ranger<T, Date> ranger )
        {
            this.resolver = resolver;
            this.ranger = ranger;
        }

        /**
         * Closed-interval overlap: two periods meet unless one starts strictly after the other
         * ends, and a null bound is open.
         */
        private boolean intersects( T a, T b, int flags )
        {
            // Without CHECK_RANGE or a ranger every pair counts as overlapping, so periods are
            // ignored.
            if( (flags & CHECK_RANGE) == 0 || ranger == null )
            {
                return true;
            }
            Date minA = ranger.getMinValue( a ), maxA = ranger.getMaxValue( a );
            Date minB = ranger.getMinValue( b ), maxB = ranger.getMaxValue( b );
            // A ending on day 10 and B starting on day 10 overlap, since minB is not after maxA; B
            // starting on day 11 does not.
            return (maxA == null || minB == null || !minB.after( maxA ))
                   && (maxB == null || minA == null || !minA.after( maxB ));
        }

        /**
         * Gives the description when the id resolves, otherwise the bare Integer id.
         */
        private Object describe( int id )
        {
            S spec = resolver.resolve( id );
            return spec != null ? spec : id;
        }

        private static void put( Map<Tied, Set<Object>> map, Tied key, Object value )
        {
            // Creates the set on first use; LinkedHashSet drops duplicate values and keeps
            // insertion order.
            map.computeIfAbsent( key, k -> new LinkedHashSet<>() ).add( value );
        }

        /**
         * Можно ли добавить item к экземплярам list: все его зависимости есть в list, и нет
         * несовместимых с ним.
         */
        public void checkAdd( List<T> list, T item, int flags )
            throws TieUnresolvedException
        {
            // An instance without a description has no links to check, so adding it passes.
            S spec = resolver.resolve( item );
            if( spec == null )
            {
                return;
            }
            // Needed for the reverse test, where another description lists this one as
            // incompatible.
            int specId = resolver.resolveId( item );
            Map<Tied, Set<Object>> depends = new LinkedHashMap<>();
            Map<Tied, Set<Object>> incompatible = new LinkedHashMap<>();

            if( (flags & CHECK_DEPENDS) != 0 && spec.getDepends() != null )
            {
                for( Integer dependId : spec.getDepends() )
                {
                    // Item is excluded by reference, so it never satisfies its own dependency; a
                    // match needs the same description id and an overlapping period.
                    boolean found = list.stream()
                        .anyMatch( other -> other != item && resolver.resolveId( other ) == dependId && intersects( item, other, flags ) );
                    if( !found )
                    {
                        put( depends, spec, describe( dependId ) );
                    }
                }
            }

            if( (flags & CHECK_INCOMPATIBLE) != 0 )
            {
                for( T other : list )
                {
                    // Skips item itself and, with CHECK_RANGE, instances whose periods do not
                    // touch item's.
                    if( other == item || !intersects( item, other, flags ) )
                    {
                        continue;
                    }
                    int otherId = resolver.resolveId( other );
                    S otherSpec = resolver.resolve( other );
                    // Checked both ways: A listing B as incompatible blocks adding B beside A even
                    // when B lists nothing.
                    boolean conflict = (spec.getIncompatible() != null && spec.getIncompatible().contains( otherId ))
                                       || (otherSpec != null && otherSpec.getIncompatible() != null && otherSpec.getIncompatible().contains( specId ));
                    if( conflict )
                    {
                        // Names the conflicting description, or its id when the instance has none.
                        put( incompatible, spec, otherSpec != null ? otherSpec : otherId );
                    }
                }
            }

            // Both kinds are gathered first so that one exception reports every broken link.
            if( !depends.isEmpty() || !incompatible.isEmpty() )
            {
                throw new TieUnresolvedException( depends, incompatible );
            }
        }

        /**
         * Можно ли убрать item из list: ни один оставшийся экземпляр не зависит от него (если нет
         * другого экземпляра того же описания).
         */
        public void checkRemove( List<T> list, T item, int flags )
            throws TieUnresolvedException
        {
            // Only dependencies are checked on removal, so without CHECK_DEPENDS nothing is
            // tested.
            if( (flags & CHECK_DEPENDS) == 0 )
            {
                return;
            }
            // Taken even when item has no description, since other descriptions may still depend
            // on this id.
            int specId = resolver.resolveId( item );
            S spec = resolver.resolve( item );
            Map<Tied, Set<Object>> depends = new LinkedHashMap<>();
            for( T other : list )
            {
                // Only dependents whose periods overlap item's are affected by removing it.
                if( other == item || !intersects( item, other, flags ) )
                {
                    continue;
                }
                S otherSpec = resolver.resolve( other );
                if( otherSpec == null || otherSpec.getDepends() == null || !otherSpec.getDepends().contains( specId ) )
                {
                    continue;
                }
                // Another instance with the same description id keeps the dependency met if it
                // overlaps the dependent; removing one of two overlapping copies of B therefore
                // leaves A satisfied.
                boolean replaced = list.stream()
                    .anyMatch( third -> third != item && third != other && resolver.resolveId( third ) == specId && intersects( other, third, flags ) );
                if( !replaced )
                {
                    // Keyed by the dependent's description, naming item's description or, failing
                    // that, its id.
                    put( depends, otherSpec, spec != null ? spec : specId );
                }
            }
            if( !depends.isEmpty() )
            {
                // Null incompatibilities become an empty map in the exception.
                throw new TieUnresolvedException( depends, null );
            }
        }
    }
}
