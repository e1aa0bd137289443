/*
 * Reads and edits contract parameter group names through the inherited id DAO, caching the whole
 * table in static fields shared by every instance. The get and list methods reload the cache when
 * it is absent or older than five minutes. updateImpl and delete clear the cache so the next read
 * reloads it.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;

public class ContractParameterGroupNameDao
    extends AbstractIdDao<ContractParameterGroupName>
{
    /**
     * Moment of the last load in milliseconds; 0 forces a reload.
     */
    private static long time = 0;

    private static List<ContractParameterGroupName> list = null;
    private static Map<Integer, ContractParameterGroupName> map = null;

    public ContractParameterGroupNameDao( Connection con )
    {
        super( con, "contract_parameter_group_name" );
    }

    private void init()
        throws SQLException
    {
        // 5*60*1000 is 300000 ms. The list is read sorted by title, and the map indexes the same
        // objects by id.
        if (list == null || map == null || System.currentTimeMillis()-time > 5*60*1000) {
            map = new HashMap<>();
            list = super.list(null, "title");
            for (ContractParameterGroupName groupName:list) {
                map.put(groupName.getId(), groupName);
            }
            time = System.currentTimeMillis();
        }
    }

    public void reset()
    {
        time = 0;
        list = null;
        map = null;
    }

    @Override
    protected ContractParameterGroupName getFromRS( ResultSet rs )
        throws SQLException
    {
        ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName();
        // Columns are read by position, so the select must return id first and title second.
        contractParameterGroupName.setId( rs.getInt(1 ));
        contractParameterGroupName.setTitle( rs.getString(2));
        return contractParameterGroupName;
    }

    @Override
    protected void updateImpl( ContractParameterGroupName contractParameterGroupName )
        throws SQLException
    {
        List<String> fields = Arrays.asList(//
            "title");

        try (PreparedStatement ps = prepareStatement(contractParameterGroupName, fields)) {
            int index = 1;
            ps.setString( index++, contractParameterGroupName.getTitle());
            executeUpdate(contractParameterGroupName, index, ps);
        }
        // Cleared after the write so cached titles do not stay stale for up to five minutes.
        reset();
    }

    @Override
    public ContractParameterGroupName get(int id)
        throws SQLException
    {
        init();
        // Returns null for an id that is not in the cached map.
        return map.get(id);
    }

    @Override
    public List<ContractParameterGroupName> list()
        throws SQLException
    {
        init();
        // Callers get the cached list object itself, not a copy.
        return list;
    }

    @Override
    public int delete(int id)
        throws SQLException
    {
        final int result = super.delete(id);
        reset();
        return result;
    }
}
