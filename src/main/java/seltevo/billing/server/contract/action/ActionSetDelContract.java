/*
 * Writes the del request parameter into the del column of the contract row whose id is cid.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;

/**
 * пометка удаления договора
 */
public class ActionSetDelContract extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int del = getIntParameter("del", -1);
        int contractId = getIntParameter("cid", -1);

        // Either parameter missing reads as -1 and ends the action without an update. Any del of 0
        // or more is written exactly as given.
        if (contractId == -1) {
            return;
        }
        if (del < 0) {
            return;
        }

        String query = "UPDATE contract SET del=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, del);
            ps.setInt(2, contractId);
            ps.executeUpdate();
        }
    }
}
