/*
 * Swaps the stored fields (name, both dates, time, group, comment, amount) between the two rows of
 * contract_delete_money given by the id1 and id2 request parameters. Both rows are selected with
 * the same query. One reused UPDATE then writes id1's values into row id2, and id2's values into
 * row id1. If only one of the rows exists, its values are copied onto the other id and nothing is
 * written back.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * обмен данными двух правил списания суммы (id1 и id2)
 */
public class ActionMoveRuleMoney extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int id1 = getIntParameter("id1", -1);
        int id2 = getIntParameter("id2", -1);

        // A missing parameter reads as -1, so this ends the action silently and leaves the table
        // untouched.
        if (id1 < 0 || id2 < 0) {
            return;
        }

        String query = "SELECT name, date1, date2, time, gr, comment, money " +
                "FROM contract_delete_money WHERE id=?";

        // Both SELECTs are executed before the UPDATE statement is prepared, and each branch below
        // binds values from its own result set.
        try (PreparedStatement ps1 = con.prepareStatement(query)) {
            ps1.setInt(1, id1);

            try (ResultSet rs1 = ps1.executeQuery();
                 PreparedStatement ps2 = con.prepareStatement(query)) {

                ps2.setInt(1, id2);

                try (ResultSet rs2 = ps2.executeQuery()) {
                    query = "UPDATE contract_delete_money SET name =?, date1 =?, date2=?, time=?, gr=?, comment=?,money=? WHERE id =?";

                    try (PreparedStatement psUpdate = con.prepareStatement(query)) {

                        if (rs1.next()) {
                            psUpdate.setString(1, rs1.getString(1));
                            psUpdate.setDate(2, rs1.getDate(2));
                            psUpdate.setDate(3, rs1.getDate(3));
                            psUpdate.setString(4, rs1.getString(4));
                            psUpdate.setString(5, rs1.getString(5));
                            psUpdate.setString(6, rs1.getString(6));
                            psUpdate.setString(7, rs1.getString(7));
                            psUpdate.setInt(8, id2);
                            psUpdate.executeUpdate();
                        }
                        // Every parameter of psUpdate is bound again here, so nothing carries over
                        // from the first write. When id1 equals id2, both writes hit the same row.
                        if (rs2.next()) {
                            psUpdate.setString(1, rs2.getString(1));

                            psUpdate.setDate(2, rs2.getDate(2));
                            psUpdate.setDate(3, rs2.getDate(3));

                            psUpdate.setString(4, rs2.getString(4));
                            psUpdate.setString(5, rs2.getString(5));
                            psUpdate.setString(6, rs2.getString(6));
                            psUpdate.setString(7, rs2.getString(7));
                            psUpdate.setInt(8, id1);
                            psUpdate.executeUpdate();
                        }
                    }
                }
            }
        }
    }
}
