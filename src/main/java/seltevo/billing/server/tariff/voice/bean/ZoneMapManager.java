/*
 * Manages zone map records, each an id and a title, on top of AbstractIdDao, which receives the
 * table base name "zone_map" and the module id. It uses the inherited get, update, list and
 * deleteImpl, and adds only the SQL for writing the title and for mapping a row to a ZoneMap.
 * deleteMap and updateImpl record a change time under the table name.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Класс, содержащий методы для работы с картами зон.
 */
public class ZoneMapManager extends AbstractIdDao<ZoneMap>
{
    public ZoneMapManager(final Connection con, final int moduleId)
    {
        super(con, "zone_map", moduleId);
    }

    public String getTableName()
    {
        return this.tableName;
    }

    public void deleteMap(final int id)
        throws SQLException
    {
        deleteImpl(id);
        // The row is deleted before the change time is recorded, so a failed delete throws and
        // records nothing.
        ServerUtils.changeLastModificationTime(con, tableName);
    }

    @Override
    protected void updateImpl(final ZoneMap zoneMap)
        throws SQLException
    {
        Objects.requireNonNull(zoneMap);
        // An id above 0 selects an UPDATE limited by sqlWhereId; id 0 selects an INSERT. Generated
        // keys are requested for the insert case.
        final boolean update = zoneMap.getId() > 0;
        final String query = sqlCommandAndTable(update) + " SET title=?" + sqlWhereId(update);
        try(final PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;

            ps.setString(index++, zoneMap.getTitle());

            // index is 2 at this point, so the title is bound at 1 and the inherited executeUpdate
            // receives the next free position.
            executeUpdate(zoneMap, index, ps);

            ServerUtils.changeLastModificationTime(con, tableName);
        }
    }

    public void updateMap(final ZoneMap map)
        throws SQLException
    {
        update(map);
    }

    /**
     * Получает список сетки зон.
     */
    public List<ZoneMap> getZoneMapList()
        throws SQLException
    {
        final List<ZoneMap> result = new ArrayList<>();

        // Sorted by title, the same order that list() requests.
        final String query = "SELECT * FROM " + this.tableName + " ORDER BY title";
        try (final PreparedStatement ps = this.con.prepareStatement(query);
        		ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                result.add(getFromRS(rs));
            }
        }

        return result;
    }

    /**
     * Получает описание карты зон.
     */
    public ZoneMap getZoneMap(final int id) throws SQLException
    {
        return get(id);
    }

    @Override
    protected ZoneMap getFromRS(final ResultSet rs)
        throws SQLException
    {
        return new ZoneMap()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"));
    }

    @Override
    public List<ZoneMap> list() throws SQLException
    {
        return list(null, "title");
    }
}
