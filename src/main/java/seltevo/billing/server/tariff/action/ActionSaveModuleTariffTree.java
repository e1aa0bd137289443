/*
 * Stores the posted XML text as the "data" of the module tariff tree rows for a module id.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;

public class ActionSaveModuleTariffTree extends ActionBase {

  @Override
  public void doAction() throws Exception {

    int moduleId = getIntParameter("mid", -1);
    String xml_data = getParameter("data");

    // Without a positive mid and a data parameter, nothing is written and no error is raised.
    if (moduleId > 0 && xml_data != null) {
      // Updates every row with this mid; if no row has it, nothing changes.
      String query = "UPDATE module_tariff_tree SET data=? WHERE mid=?";

      try (PreparedStatement ps = con.prepareStatement(query)) {
        ps.setString(1, xml_data);
        ps.setInt(2, moduleId);
        ps.executeUpdate();
      }
    }

  }
}
