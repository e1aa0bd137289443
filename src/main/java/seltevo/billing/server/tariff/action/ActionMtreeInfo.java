/*
 * Given a module tree id, looks up the tariff plan whose tree is that module tree's parent and
 * reports the plan title as a "ref" attribute.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMtreeInfo extends ActionBase {
  
  @Override
  public void doAction() throws Exception {

    int id = getIntParameter("id", -1);

    if(id<=0) {
      throw new BGIllegalArgumentException();
    }

    String query = "SELECT tariff_plan.title " +
                   "FROM module_tariff_tree " +
                   "INNER JOIN tariff_plan ON module_tariff_tree.parent_tree=tariff_plan.tree_id " +
                   "WHERE module_tariff_tree.id=? AND " +
                   "module_tariff_tree.parent_tree!=0";

    try (PreparedStatement ps = con.prepareStatement(query)) {
      ps.setInt(1, id);

      try (ResultSet rs = ps.executeQuery()) {
        // When no row matches, the response carries no "ref" attribute and no error is raised.
        if (rs.next()) {
          rootNode.setAttribute("ref", "Тарифный план '"+rs.getString(1)+"'");
        }
      }
    }
  }
}
