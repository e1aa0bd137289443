/*
 * Checks CachedDirectory against an in-memory directory that counts list reads. The cache serves
 * repeated lists from memory, rereads only after the shared AtomicLong version changes, and sees
 * deletes made through itself at once.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.IdTitle;

/**
 * Кэш справочника: список читается один раз, изменение версии (или запись через кэш) заставляет перечитать.
 */
public class CachedDirectoryTest
{
    /**
     * In-memory Directory keyed by id in insertion order. listCalls counts directoryItems calls so
     * the test can tell cached reads from real ones.
     */
    private static class CountingDirectory
        implements Directory<IdTitle>
    {
        final Map<Integer, IdTitle> items = new LinkedHashMap<>();
        int listCalls;

        @Override
        public IdTitle getDirectoryItem( int id )
        {
            return items.get( id );
        }

        @Override
        public IdTitle getDirectoryItem( String title )
        {
            // Returns the first item with an equal title, or null when none matches.
            return items.values().stream().filter( i -> i.getTitle().equals( title ) ).findFirst().orElse( null );
        }

        @Override
        public List<IdTitle> directoryItems()
        {
            listCalls++;
            return new ArrayList<>( items.values() );
        }

        @Override
        public IdTitle updateDirectoryItem( IdTitle k )
        {
            items.put( k.getId(), k );
            return k;
        }

        @Override
        public int deleteDirectoryItem( int id )
        {
            // Returns 1 when an item was removed and 0 when the id was absent.
            return items.remove( id ) != null ? 1 : 0;
        }
    }

    @Test
    public void versionChangeReloads()
        throws Exception
    {
        CountingDirectory service = new CountingDirectory();
        service.items.put( 1, new IdTitle( 1, "один" ) );

        AtomicLong version = new AtomicLong();
        CachedDirectory<IdTitle> cache = new CachedDirectory<>( version );

        assertEquals( 1, cache.list( service ).size() );
        assertEquals( 1, cache.list( service ).size() );
        // Two lists but one read: the second came from the cache.
        assertEquals( 1, service.listCalls );

        // изменение мимо кэша видно только после смены версии
        service.items.put( 2, new IdTitle( 2, "два" ) );
        assertEquals( 1, cache.list( service ).size() );
        // Bumping the version makes the next list reread, raising listCalls to 2 and the size to
        // 2.
        version.incrementAndGet();
        assertEquals( 2, cache.list( service ).size() );
        assertEquals( 2, service.listCalls );

        // The version is not changed here, yet item 1 is gone and item 2 remains, so a delete
        // through the cache updates it directly.
        cache.delete( service, 1 );
        assertEquals( null, cache.get( service, 1 ) );
        assertEquals( "два", cache.get( service, 2 ).getTitle() );
    }
}
