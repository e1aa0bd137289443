/*
 * Reads and writes the reserve type directory in contract_reserve_types, where each type has an
 * id, a title and a used flag. Listing can be limited to used types or to a set of ids, and saving
 * works as a single insert-or-update. Rows are turned into ReserveType objects by getFromRS.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ReserveTypeDao extends AbstractDirectoryIdDao<ReserveType> {

    public ReserveTypeDao(Connection con) {
        super(con, "contract_reserve_types", 0);
    }

    @Override
    public ReserveType getDirectoryItem(String title) throws Exception {
        return null;
    }

    /**
     * Returns every type, whether or not it is in use.
     */
    public List<ReserveType> directoryItems() throws Exception {
        return list(false);
    }

    /**
     * Получить список всех или только используемых сейчас типов резерва
     * @return List<ReserveType>
     */
    public List<ReserveType> list(boolean used) throws BGException {
        // With true, only rows whose used flag is set are returned. Otherwise no filter is
        // applied.
        if (used) {
            return super.list("used=?", null, new Object[] {true});
        }
        return super.list(null, null, new Object[] {});
    }

    /**
     * Получить типы резерва по списку идентификаторов
     */
    public Map<Integer, ReserveType> getTypeMapByIds(List<Integer> typeIds) throws BGException {
        Map<Integer, ReserveType> resultMap = new HashMap<>();
        // A non-empty id list becomes an IN filter. A null or empty list passes an empty filter
        // string instead. Results are keyed by id, so each type appears once.
        for (ReserveType reserveType : list( (typeIds != null && typeIds.size() > 0) ? "id IN ( " + Utils.toString(typeIds) +" )" : "", null, new Object[]{})) {
            resultMap.put(reserveType.getId(), reserveType);
        }
        return resultMap;
    }

    @Override
    protected ReserveType getFromRS(ResultSet rs) throws SQLException, BGException {
        return new ReserveType()
            .setId(rs.getInt("id"))
            .setTitle(rs.getString("title"))
            .setUsed(rs.getBoolean("used"));
    }

    @Override
    protected void updateImpl(ReserveType reserveType) throws BGException, SQLException {

        // One statement both inserts and updates: on a key conflict only the title and used flag
        // change.
        String query = "INSERT INTO "+ tableName + " (id, title, used)" +
                " VALUES (?,?,?)" +
                " ON DUPLICATE KEY UPDATE title=?, used=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Ids below 1 are sent as 0, so a new type gets a fresh key instead of its own value.
            ps.setInt(1, reserveType.getId() < 1 ? 0 : reserveType.getId());
            ps.setString(2, reserveType.getTitle());
            ps.setBoolean(3, reserveType.isUsed());

            ps.setString(4, reserveType.getTitle());
            ps.setBoolean(5, reserveType.isUsed());

            ps.executeUpdate();
        }
    }
}
