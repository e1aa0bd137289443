/*
 * Loads the module's NAS entries that NasManager returns for the current date and builds a
 * subclass Nas for each, indexing them by identifier and by IPv4 address. load fills new maps and
 * a new list and then assigns the three volatile fields. A lookup during a reload therefore sees a
 * complete old or new map, never a partly filled one. connections gathers the connections of all
 * NASes into a new list.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * NAS экземпляра модуля, действующие сегодня, с поиском по идентификатору и по адресу.
 */
public abstract class NasList<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
{
    private volatile Map<String, N> byIdentifier = new HashMap<>();
    private volatile Map<InetAddress, N> byAddress = new HashMap<>();
    private volatile List<N> nases = new ArrayList<>();

    /**
     * NAS модуля по его данным из справочника.
     */
    protected abstract N newNas( Setup setup, RadiusProcessor<C, N, ?> processor, NasDialup data );

    public void load( Setup setup, RadiusProcessor<C, N, ?> processor, Connection con, int moduleId )
    {
        NasManager manager = new NasManager( con, moduleId );
        Map<String, N> newByIdentifier = new HashMap<>();
        Map<InetAddress, N> newByAddress = new HashMap<>();
        List<N> newNases = new ArrayList<>();
        for( NasDialup data : manager.getNasList( new GregorianCalendar() ) )
        {
            // The config is set before newNas because the Nas constructor reads radius.forward
            // from it.
            manager.setNasConfig( data );
            N nas = newNas( setup, processor, data );
            newNases.add( nas );
            if( Utils.notBlankString( data.getIdentifier() ) )
            {
                // With a duplicate identifier or address, the later NAS wins in the map. Every NAS
                // still appears in the list.
                newByIdentifier.put( data.getIdentifier(), nas );
            }
            if( data.getIpAddr() != 0 )
            {
                long ip = data.getIpAddr();
                try
                {
                    // Example: 3232235777 (0xC0A80101) becomes bytes 192, 168, 1, 1. Each cast
                    // keeps the low 8 bits of its shift.
                    newByAddress.put( InetAddress.getByAddress( new byte[] { (byte)(ip >> 24), (byte)(ip >> 16), (byte)(ip >> 8), (byte)ip } ), nas );
                }
                catch( java.net.UnknownHostException ex )
                {
                    // four bytes are always a valid address
                }
            }
        }
        // Each field is replaced as a whole only after the full load, so readers never see a
        // partly built map or list.
        byIdentifier = newByIdentifier;
        byAddress = newByAddress;
        nases = newNases;
    }

    public N get( String identifier )
    {
        return byIdentifier.get( identifier );
    }

    public N get( InetAddress address )
    {
        return byAddress.get( address );
    }

    public Collection<N> nases()
    {
        return nases;
    }

    public Iterable<C> connections()
    {
        // A new list on each call, so callers can iterate it while the connection maps change.
        List<C> result = new ArrayList<>();
        for( N nas : nases )
        {
            result.addAll( nas.connections() );
        }
        return result;
    }
}
