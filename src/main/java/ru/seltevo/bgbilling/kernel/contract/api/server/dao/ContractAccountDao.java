/*
 * Reads and deletes rows of contract_account for one year and month, chosen by a list of sid
 * values and optionally narrowed to a list of contract ids. Both methods build the same filter:
 * sids and cids are written into IN lists in the SQL text, while yy and mm are bound parameters. A
 * null or empty sid list makes either method return at once without touching the database.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.Utils;

public class ContractAccountDao extends AbstractDaoConstant {
    public ContractAccountDao(Connection con) {
        super(con, "contract_account", 0);
    }

    /**
     * Returns each matching cid once because of DISTINCT, in the order the database gives them; a
     * null or empty cids list applies no contract filter.
     */
    public List<Integer> getContractIds(List<Integer> cids, int yy, int mm, List<Integer> sids) throws SQLException {
        if (sids == null || sids.isEmpty())
            return Collections.emptyList();
        List<Integer> contractIds = new ArrayList<Integer>();
        String s = "SELECT DISTINCT cid FROM contract_account WHERE sid IN ( " + Utils.toString(sids) + " ) AND yy=? AND mm=?";
        if (cids != null && !cids.isEmpty()) {
            s += " AND cid IN ( " + Utils.toString(cids) + " )";
        }
        try (PreparedStatement ps = con.prepareStatement(s)) {
            ps.setInt(1, yy);
            ps.setInt(2, mm);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    contractIds.add(rs.getInt(1));
            }
        }
        return contractIds;
    }

    public void deleteContractAccounts(List<Integer> cids, int yy, int mm, final List<Integer> sids) throws SQLException {
        if (sids == null || sids.isEmpty())
            return;
        // Same filter as getContractIds, so the rows removed are exactly those whose cids that
        // method would report for the same arguments.
        String s = "DELETE FROM " + tableName + " WHERE sid IN ( " + Utils.toString(sids) + " ) AND yy=? AND mm=?";
        if (cids != null && !cids.isEmpty()) {
            s += " AND cid IN ( " + Utils.toString(cids) + " )";
        }
        try (PreparedStatement psDelete = con.prepareStatement(s)) {
            psDelete.setInt(1, yy);
            psDelete.setInt(2, mm);
            psDelete.executeUpdate();
        }
    }
}
