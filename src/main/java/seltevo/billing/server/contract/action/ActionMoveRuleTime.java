/*
 * Swaps name, both dates, time, group and comment between the two rows of contract_delete_time
 * given by id1 and id2. Both rows are read with one query text. A single UPDATE is then reused: it
 * first writes id1's values into id2, then id2's values into id1. If one id has no row, the
 * existing row's values are only copied across.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * обмен данными двух правил списания по времени (id1 и id2)
 */
public class ActionMoveRuleTime extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int id1 = getIntParameter("id1", -1);
        int id2 = getIntParameter("id2", -1);

        // Either parameter missing or negative (the default is -1) ends the action without any
        // query.
        if (id1 < 0 || id2 < 0) {
            return;
        }

        String query = "SELECT name, date1, date2, time, gr, comment FROM contract_delete_time  WHERE id=?";

        try (PreparedStatement ps1 = con.prepareStatement(query)) {
            ps1.setInt(1, id1);

            try (ResultSet rs1 = ps1.executeQuery();
                 PreparedStatement ps2 = con.prepareStatement(query)) {
                ps2.setInt(1, id2);

                try (ResultSet rs2 = ps2.executeQuery()) {
                    query = "UPDATE contract_delete_time SET name=?, date1=?, date2=?, time=?, gr=?, comment=? WHERE id=?";

                    try (PreparedStatement psUpdate = con.prepareStatement(query)) {
                        if (rs1.next()) {
                            psUpdate.setString(1, rs1.getString(1));
                            psUpdate.setDate(2, rs1.getDate(2));
                            psUpdate.setDate(3, rs1.getDate(3));

                            psUpdate.setString(4, rs1.getString(4));
                            psUpdate.setString(5, rs1.getString(5));
                            psUpdate.setString(6, rs1.getString(6));
                            psUpdate.setInt(7, id2);
                            psUpdate.executeUpdate();
                        }
                        // All seven placeholders are bound again before this second write, so
                        // values from the first write never leak into row id1.
                        if (rs2.next()) {
                            psUpdate.setString(1, rs2.getString(1));
                            psUpdate.setDate(2, rs2.getDate(2));
                            psUpdate.setDate(3, rs2.getDate(3));

                            psUpdate.setString(4, rs2.getString(4));
                            psUpdate.setString(5, rs2.getString(5));
                            psUpdate.setString(6, rs2.getString(6));
                            psUpdate.setInt(7, id1);
                            psUpdate.executeUpdate();
                        }
                    }
                }
            }
        }
    }
}
