/*
 * Checks dependency and incompatibility rules for items that are bound to specifications and have
 * validity intervals. Spec 1 needs spec 2, and spec 3 cannot coexist with spec 2. Tied.Utils finds
 * an item's spec through the resolver and its interval through the Ranger. checkAdd and
 * checkRemove throw TieUnresolvedException with the specs whose rules fail. An item whose interval
 * ended before the new one starts does not count against it.
 */
package ru.seltevo.common.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.common.util.Ranger;

/**
 * Зависимости и несовместимости: спецификации 1 (нужна 2), 2, 3 (несовместима с 2).
 */
public class TiedTest
{
    /**
     * A spec built from fixed sets: the getters return the record's own depends and incompatible
     * sets.
     */
    record Spec( int id, Set<Integer> depends, Set<Integer> incompatible )
        implements Tied
    {
        @Override
        public Set<Integer> getDepends()
        {
            return depends;
        }

        @Override
        public Set<Integer> getIncompatible()
        {
            return incompatible;
        }
    }

    /**
     * An item holds a spec id and an interval from its start to its end. The tests use a null end
     * for an item that is still active.
     */
    record Item( int specId, Date from, Date to )
    {
    }

    private static final Map<Integer, Spec> SPECS = Map.of( 1, new Spec( 1, Set.of( 2 ), Set.of() ),
                                                            2, new Spec( 2, Set.of(), Set.of() ),
                                                            3, new Spec( 3, Set.of(), Set.of( 2 ) ) );

    /**
     * Both resolve methods look up SPECS, one through the item's spec id and one through a bare
     * id. The Ranger exposes from and to as the bounds of the interval.
     */
    private final Tied.Utils<Item, Spec> utils = new Tied.Utils<>( new Tied.TieResolver<Item, Spec>()
    {
        @Override
        public Spec resolve( Item t )
        {
            return SPECS.get( t.specId() );
        }

        @Override
        public int resolveId( Item t )
        {
            return t.specId();
        }

        @Override
        public Spec resolve( Integer id )
        {
            return SPECS.get( id );
        }
    }, new Ranger<Item, Date>()
    {
        @Override
        public Date getMinValue( Item r )
        {
            return r.from();
        }

        @Override
        public Date getMaxValue( Item r )
        {
            return r.to();
        }
    } );

    @Test
    public void dependsAndIncompatible()
    {
        Item base = new Item( 2, new Date( 1000 ), null );
        Item needsBase = new Item( 1, new Date( 2000 ), new Date( 3000 ) );
        // base runs from 1000 with no end, so it covers 2000–3000 and meets spec 1's need for spec
        // 2.
        assertDoesNotThrow( () -> utils.checkAdd( List.of( base ), needsBase, 14 ) );

        // With no item of spec 2 present, the exception maps spec 1 to the missing spec 2.
        Tied.TieUnresolvedException ex = assertThrows( Tied.TieUnresolvedException.class, () -> utils.checkAdd( List.of(), needsBase, 14 ) );
        assertTrue( ex.getDependsUnresolved().get( SPECS.get( 1 ) ).contains( SPECS.get( 2 ) ) );

        // Spec 3 starting at 5000 meets base, which is still active, so there is exactly one
        // incompatibility.
        ex = assertThrows( Tied.TieUnresolvedException.class, () -> utils.checkAdd( List.of( base ), new Item( 3, new Date( 5000 ), null ), 14 ) );
        assertEquals( 1, ex.getIncompatibleUnresolved().size() );

        // не пересекающийся по времени экземпляр не мешает
        Item ended = new Item( 2, new Date( 0 ), new Date( 100 ) );
        // This spec 2 item ended at 100, long before 5000, so it does not conflict with spec 3.
        assertDoesNotThrow( () -> utils.checkAdd( List.of( ended ), new Item( 3, new Date( 5000 ), null ), 14 ) );

        // Removing base would leave needsBase without the spec 2 it needs.
        assertThrows( Tied.TieUnresolvedException.class, () -> utils.checkRemove( List.of( base, needsBase ), base, 14 ) );
    }
}
