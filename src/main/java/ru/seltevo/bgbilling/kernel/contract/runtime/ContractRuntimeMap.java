/*
 * Process-wide cache of ContractRuntime objects keyed by contract id. Each lookup reuses or
 * creates the object for the id, then rereads its values from the contract and contract_module
 * tables on the given connection before returning it. A contract with no row is removed from the
 * map and reported as null, and SQL errors come out as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Оперативные данные договоров. Объект договора создаётся один раз и при каждом запросе
 * обновляется из таблиц contract и contract_module.
 */
public class ContractRuntimeMap
{
    private static final ContractRuntimeMap INSTANCE = new ContractRuntimeMap();

    private final Map<Integer, ContractRuntime> map = new ConcurrentHashMap<>();

    private ContractRuntimeMap()
    {
    }

    public static ContractRuntimeMap getInstance()
    {
        return INSTANCE;
    }

    public ContractRuntime getContractRuntime( ConnectionSet connectionSet, int contractId )
        throws BGException
    {
        // Delegates, using the connection taken from the set.
        return getContractRuntime( connectionSet.getConnection(), contractId );
    }

    /**
     * Данные договора или null, если договора нет.
     */
    public ContractRuntime getContractRuntime( Connection con, int contractId )
        throws BGException
    {
        try
        {
            // ConcurrentHashMap.computeIfAbsent is atomic, so calls that find the entry share one
            // object and therefore one lock per contract.
            ContractRuntime runtime = map.computeIfAbsent( contractId, ContractRuntime::new );
            if( !load( con, runtime ) )
            {
                // Dropping the entry means a later lookup for a missing contract starts from a
                // fresh object.
                map.remove( contractId );
                return null;
            }
            return runtime;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    private static boolean load( Connection con, ContractRuntime runtime )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT status, mode, gr, domainId, scid, sub_list FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, runtime.contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // With no contract row, false is returned before the module query runs, and the
                // caller drops the entry.
                if( !rs.next() )
                {
                    return false;
                }
                runtime.setStatus( rs.getInt( "status" ) );
                runtime.setBalanceMode( rs.getInt( "mode" ) );
                runtime.setContractGroups( rs.getLong( "gr" ) );
                runtime.setDomainId( rs.getInt( "domainId" ) );
                // Sub-contract ids are read only when scid is negative; otherwise, or when the
                // parsed list is empty, null is stored. Example: scid 5 gives null whatever
                // sub_list holds.
                List<Integer> subs = rs.getInt( "scid" ) < 0 ? Utils.toIntegerList( rs.getString( "sub_list" ) ) : Collections.emptyList();
                runtime.setDependSubContractIds( subs.isEmpty() ? null : subs.stream().mapToInt( Integer::intValue ).toArray() );
            }
        }
        Set<Integer> moduleIds = new HashSet<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT mid FROM contract_module WHERE cid=?" ) )
        {
            ps.setInt( 1, runtime.contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    moduleIds.add( rs.getInt( 1 ) );
                }
            }
        }
        // A new unmodifiable set replaces the old one, so a caller still holding the previous set
        // does not see it change; duplicate mid rows collapse into one entry.
        runtime.setModuleIds( Collections.unmodifiableSet( moduleIds ) );
        return true;
    }
}
