/*
 * Local event that links a source contract to a target contract id, with close and open dates, a
 * check flag and an error slot. Listeners record object id pairs in objectMap and, through
 * addToEntityMap, old-to-new entity ids per module. Later steps read these back with
 * getNewEntityId. relinkEntry rewrites entity ids for the target contract in a named table, and
 * checkNeedWrap filters by date against dateClose.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.TimeUtils;

public class ContractWrapEvent
    extends LocalEvent
{
    private int toContractId;
    private Date dateClose;
    private Date dateOpen;
    private boolean check;
    private String error;

    /**
     * Both maps start empty. Their getters return the fields themselves, so callers read and
     * change the event's own state.
     */
    private Map<Integer, Integer> objectMap = new HashMap<Integer, Integer>();
    private Map<Integer, Map<Integer, Integer>> moduleEntityMap = new HashMap<Integer, Map<Integer, Integer>>();

    public ContractWrapEvent( int userId, int contractId, int toContractId,
                          Date dateClose, Date dateOpen, boolean check )
    {
        super( 0, contractId, userId );
        this.toContractId = toContractId;
        this.dateClose = dateClose;
        this.dateOpen = dateOpen;
        this.check = check;
    }

    @Override
    public String getError()
    {
        return error;
    }

    @Override
    public void setError( String error )
    {
        this.error = error;
    }

    public Date getDateOpen()
    {
        return dateOpen;
    }

    public boolean isCheck()
    {
        return check;
    }

    public Date getDateClose()
    {
        return dateClose;
    }

    public void setDateClose( Date dateClose )
    {
        this.dateClose = dateClose;
    }

    public int getToContractId()
    {
        return toContractId;
    }

    public Map<Integer, Integer> getObjectMap()
    {
        return objectMap;
    }

    /**
     * The inner map for a module is created on first use. A repeated oldEntityId for the same
     * module replaces the earlier new id.
     */
    public void addToEntityMap( int moduleId, int oldEntityId, int newEntityId )
    {
        Map<Integer, Integer> moduleMap = moduleEntityMap.get( moduleId );
        if( moduleMap == null )
        {
            moduleMap = new HashMap<Integer, Integer>();
            moduleEntityMap.put( moduleId, moduleMap );
        }
        moduleMap.put( oldEntityId, newEntityId );
    }

    /**
     * Returns 0 when either the module or the old id has no entry, so 0 also means no mapping. For
     * example, after addToEntityMap(5, 10, 20), getNewEntityId(5, 10) is 20 and getNewEntityId(5,
     * 11) is 0.
     */
    public int getNewEntityId( int moduleId, int oldEntityId )
    {
        Integer result = null;
        Map<Integer, Integer> moduleMap = moduleEntityMap.get( moduleId );
        if( moduleMap != null )
            result = moduleMap.get( oldEntityId );

        return result == null ? 0 : result;
    }

    public boolean checkNeedWrap( Date date )
    {
        // A null date is always accepted; otherwise the answer is TimeUtils.dateBefore with
        // dateClose as the first argument.
        return (date == null || TimeUtils.dateBefore( dateClose, date ));
    }

    public void relinkEntry( Connection con, String tableName, int moduleId, int oldEid, int newEid )
        throws SQLException
    {
        // tableName is placed in the statement text, while the new id, target contract, module and
        // old id are bound as parameters.
        final String query =
            "UPDATE " + tableName + " SET eid=? WHERE cid=? AND emid=? AND eid=?";

        // Only rows of the target contract whose module and old eid match are changed. The
        // statement is closed by try-with-resources even if the update throws.
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, newEid );
            ps.setInt( 2, toContractId );
            ps.setInt( 3, moduleId );
            ps.setInt( 4, oldEid );
            ps.executeUpdate();
        }
    }

    public Map<Integer, Map<Integer, Integer>> getModuleEntityMap()
    {
        return moduleEntityMap;
    }
}
