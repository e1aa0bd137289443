/*
 * Reports a tariff tree's reference text and its parent tree id as attributes of the response root
 * element.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;

public class ActionTariffTreeInfo extends ActionBase {

  @Override
  public void doAction() throws Exception {

    int tree_id = getIntParameter("tree_id", -1);

    // A missing tree_id defaults to -1 and is rejected, as is 0.
    if (tree_id <= 0) {
      throw new BGIllegalArgumentException();
    }

    TariffTreeBuilder tariffTreeBuilder = new TariffTreeBuilder(this.con);

    rootNode.setAttribute("ref", tariffTreeBuilder.getTreeRef(tree_id));
    rootNode.setAttribute("parent", String.valueOf(tariffTreeBuilder.getParentTreeId(tree_id)));
  }
}
