/*
 * Runs contract operations on a connection supplied by the caller, which the class never commits
 * or closes. It sets and clears groups as bits of contract.gr and then syncs labels, counts
 * contracts per parameter group, checks a service on a date and builds a tariff tree set.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffEntryDao;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeSet;

/**
 * Общие операции над договорами: группы (биты маски contract.gr), услуги, тарифные деревья.
 */
public class ContractManager
    extends BGLogger
{
    /**
     * Owned by the caller; every method here runs on it.
     */
    private final Connection con;

    public ContractManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Включает договор в группу groupId (бит маски gr) и синхронизирует метки групп.
     */
    public void addContractGroup( int contractId, int groupId )
        throws BGException
    {
        // Sets bit groupId; for example, groupId 3 turns gr=5 (0101) into 13 (1101).
        updateGroups( "UPDATE contract SET gr=gr|(1<<?) WHERE id=?", contractId, groupId );
    }

    public void deleteContractGroup( int contractId, int groupId )
        throws BGException
    {
        // Clears bit groupId; for example, groupId 3 turns gr=13 (1101) into 5 (0101).
        updateGroups( "UPDATE contract SET gr=gr&~(1<<?) WHERE id=?", contractId, groupId );
    }

    private void updateGroups( String query, int contractId, int groupId )
        throws BGException
    {
        // Accepts only 0 to 63, one bit position of a 64-bit mask; anything else throws before the
        // database is touched.
        if( groupId < 0 || groupId > 63 )
        {
            throw new BGException( "Неверный код группы: " + groupId );
        }
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, groupId );
            ps.setInt( 2, contractId );
            // An unknown contract id updates no rows and is not reported as an error.
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        // Runs after every successful update, even one that matched no row; it sits outside the
        // try, so its failures are not wrapped here.
        new ContractLabelDao( con ).syncLabelAndGroupContract( contractId );
    }

    /**
     * Количество договоров по группам параметров: группа - число договоров.
     */
    public Map<Integer, Integer> getContractParameterGroupCountMap()
        throws SQLException
    {
        Map<Integer, Integer> result = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT pgid, COUNT(*) FROM contract GROUP BY pgid" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // Keyed by pgid; a group with no contracts is missing from the map rather than
                // mapped to 0.
                result.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        }
        return result;
    }

    /**
     * Подключена ли договору на дату услуга serviceId (таблица contract_service).
     */
    public boolean checkContractService( int contractId, int serviceId, Date date )
        throws SQLException
    {
        // A NULL date1 or date2 means no bound on that side. The same date is bound to both
        // bounds, so a service that starts or ends on that day counts.
        String query = "SELECT 1 FROM contract_service WHERE cid=? AND sid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // date must not be null, or getTime throws.
            java.sql.Date sqlDate = new java.sql.Date( date.getTime() );
            ps.setInt( 1, contractId );
            ps.setInt( 2, serviceId );
            ps.setDate( 3, sqlDate );
            ps.setDate( 4, sqlDate );
            try( ResultSet rs = ps.executeQuery() )
            {
                // True once a row matches; LIMIT 1 means at most one row is read.
                return rs.next();
            }
        }
    }

    /**
     * Набор тарифных деревьев модуля договора, действующих с даты date: тарифные планы и
     * персональные деревья договора. Ошибка загрузки пишется в лог, набор возвращается неполным.
     */
    public TariffTreeSet getRealtimeTariffTreeSet( int contractId, Date date, String module, int moduleId, boolean useCache )
    {
        // Created before the entries are loaded, so a partly filled set is still returned if
        // loading fails.
        TariffTreeSet result = new TariffTreeSet( module, moduleId, new TariffTreeBuilder( con ), contractId, useCache );
        try
        {
            // Each tariff entry of the contract for the date adds its tree with the entity module,
            // entity id and validity period.
            for( ContractTariffEntry entry : new ContractTariffEntryDao( con ).list( contractId, date, 0, 0 ) )
            {
                result.addTariffTree( entry.getTreeId(), entry.getEntityMid(), entry.getEntityId(), entry.getDateFrom(), entry.getDateTo() );
            }
        }
        catch( Exception ex )
        {
            // The error is logged through BGLogger and not rethrown, so callers cannot tell that
            // the set is incomplete.
            logError( ex );
        }
        return result;
    }
}
