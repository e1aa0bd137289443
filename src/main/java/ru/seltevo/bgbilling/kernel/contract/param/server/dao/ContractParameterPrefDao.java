/*
 * Reads and writes contract parameter descriptions in the contract_parameters_pref table, ordered
 * by its sort column. getFromRS unpacks the flags byte into four booleans, and updateImpl packs
 * them back with the same masks before it inserts or updates. Inserts get the next sort value
 * after the current maximum. moveParam and updateSortPosition rewrite sort values to reorder rows.
 * Each write through updateImpl ends with ContractParameterManager.resetParametersHistoryMap.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.dao;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

@Deprecated
public class ContractParameterPrefDao extends AbstractIdDao<ContractParameterPref> {

    public ContractParameterPrefDao(Connection con) {
        super(con, "contract_parameters_pref");
    }

    public List<ContractParameterPref> getContractParameterPrefList(ContractParameterPrefType prefEnum) throws SQLException {
        // A null type or TYPE_UNKNOWN gives a null filter, so every row is listed. Any other type
        // limits the rows by the pt column to its id. Results are ordered by sort.
        return list(prefEnum != null && prefEnum != ContractParameterPrefType.TYPE_UNKNOWN ? "pt=" + prefEnum.getId() : null, "sort");
    }

    public List<ContractParameterPref> getContractParameterPrefList(Set<Integer> ids) throws SQLException {
        if (ids != null && !ids.isEmpty()) {
            // Utils.toString joins the ids into an IN list. A null or empty set falls through to
            // listing all rows in sort order.
            return list("id IN ( " + Utils.toString(ids) + " )", "sort");
        }
        return list(null, "sort");
    }

    public List<IdTitle> getContractParameterPrefIdTitleList(int paramTypeId) throws SQLException {
        List<IdTitle> list = new ArrayList<>();
        // The int is mapped to a type first. If getType yields null or TYPE_UNKNOWN, the result
        // covers every row rather than none.
        for (ContractParameterPref pref : getContractParameterPrefList(ContractParameterPrefType.getType(paramTypeId))) {
            list.add(new IdTitle(pref.getId(), pref.getTitle()));
        }
        return list;
    }

    /**
     * Swaps the sort value of the given row with its nearest neighbour. Moving up picks the row
     * with the largest smaller sort; moving down picks the row with the smallest larger sort.
     * Example: with sorts 3, 5 and 8, moving the row at 5 up gives it 3 and gives the former 3 row
     * the value 5.
     */
    public void moveParam(int id, boolean up) throws Exception {
        ContractParameterPref pref = get(id);

        if (pref == null) {
            // An unknown id is rejected before any query runs.
            throw new BGIllegalArgumentException();
        }

        int currentPos = pref.getSort();
        int anotherId = 0;
        int anotherPos = 0;

        String query = up ? "SELECT id, sort FROM " + tableName + " WHERE sort<? AND id!=? ORDER BY sort DESC LIMIT 1"
                : "SELECT id, sort FROM " + tableName + " WHERE sort>? AND id!=? ORDER BY sort LIMIT 1";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, currentPos);
            ps.setInt(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    anotherId = rs.getInt(1);
                    anotherPos = rs.getInt(2);
                }
            }
        }

        // When the query finds no row, both values stay 0 and nothing is written. This happens
        // when the row is already first or last in that direction.
        if (anotherId != 0 && anotherPos != 0) {
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET sort=? WHERE id=?")) {
                ps.setInt(1, anotherPos);
                ps.setInt(2, id);
                ps.executeUpdate();

                // The same statement is reused with new parameters, so the neighbour receives the
                // moved row's old position.
                ps.setInt(1, currentPos);
                ps.setInt(2, anotherId);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Writes each bean's sort value to its row by id, one update per element. The caller supplies
     * the new values. An empty list runs no update.
     */
    public void updateSortPosition(List<ContractParameterPref> list) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET sort=? WHERE id=?")) {
            for (ContractParameterPref contract : list) {
                ps.setInt(1, contract.getSort());
                ps.setInt(2, contract.getId());
                ps.executeUpdate();
            }
        }
    }

    @Override
    protected ContractParameterPref getFromRS(ResultSet rs) throws SQLException {
        ContractParameterPref pref = new ContractParameterPref();
        pref.setId(rs.getInt("id"));
        // The pt column is mapped back to the enum through getType.
        pref.setType(ContractParameterPrefType.getType(rs.getInt("pt")));
        pref.setSort(rs.getInt("sort"));
        pref.setTitle(rs.getString("title"));
        // Flag bits are 1 for history, 2 for write, 4 for read and 8 for always visible. Example:
        // flags 5 sets only history and read.
        byte flags = rs.getByte("flags");
        pref.setHistory((flags & 1) > 0);
        pref.setWrite((flags & 2) > 0);
        pref.setRead((flags & 4) > 0);
        pref.setAlwaysVisible((flags & 8) > 0);
        return pref;
    }

    @Override
    protected void updateImpl(ContractParameterPref pref) throws SQLException {
        int flags = pref.isHistory() ? 1 : 0;
        flags |= pref.isWrite() ? 2 : 0;
        flags |= pref.isRead() ? 4 : 0;
        flags |= pref.isAlwaysVisible() ? 8 : 0;

        String query;
        // An id of zero or less means a new row. Its sort is computed, the row is inserted, and
        // the generated key is stored back on the bean.
        if (pref.getId() <= 0) {
            // The next sort is max(sort)+1, or 1 when the table is empty. Example: existing sorts
            // 1 to 4 give 5.
            query = "SELECT if ( isnull( max(sort) ), 1, max(sort) + 1 ) FROM " + tableName;
            try (PreparedStatement ps = con.prepareStatement(query)) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        pref.setSort(rs.getInt(1));
                    }
                }
            }
            query = "INSERT INTO " + tableName + " (title, sort, flags, pt) VALUES (?, ?, ?, ?)";
            try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, pref.getTitle());
                ps.setInt(2, pref.getSort());
                ps.setByte(3, (byte) flags);
                ps.setInt(4, pref.getType().getId());

                ps.executeUpdate();
                pref.setId(ServerUtils.lastInsertId(ps));
            }
        } else {
            // This update does not set pt, so a row's type stays as it was inserted.
            query = "UPDATE " + tableName + " SET title=?, sort=?, flags=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, pref.getTitle());
                ps.setInt(2, pref.getSort());
                ps.setByte(3, (byte) flags);
                ps.setInt(4, pref.getId());
                ps.executeUpdate();
            }
        }
        // Runs after both the insert path and the update path.
        ContractParameterManager.resetParametersHistoryMap();
    }
}
