/*
 * Applies one editing command to a module tariff tree node through TariffTreeBuilder. The command
 * is chosen by "command", and each branch runs only when the ids it needs are positive. A request
 * whose parameters match no branch changes nothing. Whenever a command is given, a personal tariff
 * tree update event is created afterwards.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;

public class ActionModifTariffNode extends ActionBase {

  @Override
  public void doAction() throws Exception {

    String command = getParameter("command");
    int id = getIntParameter("id", -1);
    int id2 = getIntParameter("id2", -1);
    int parent = getIntParameter("parent", -1);
    int mtree_id = getIntParameter("mtree_id", -1);
    String type = getParameter("type");
    String data = getParameter("data");

    TariffTreeBuilder ttb = new TariffTreeBuilder(con);

    if (command != null) {
      if (command.equals("delete") && id > 0) {
        ttb.deleteMtreeNode(id);
      }
      else if (command.equals("create") && type != null &&
               parent >= 0 && mtree_id > 0) {
        int node_id = ttb.createMtreeNode(mtree_id, parent, type);
        // The new node's id is returned to the client as the "id" attribute of the root element.
        rootNode.setAttribute("id", String.valueOf(node_id));
      }
      else if (command.equals("update") && data != null && id > 0) {
        ttb.updateMtreeNode(id, data);
      }
      else if (command.equals("setpos") && id > 0) {
        int pos = getIntParameter("pos", -1);
        // pos must be zero or more; the missing-parameter default of -1 skips the call.
        if (pos >= 0) {
          ttb.setNodePos(id, pos);
        }
      }
      else if (command.equals("change_parent")) {
        int value = getIntParameter("value", -1);
        if ( id > 0 && value > 0 ) {
          ttb.changeParent(id, value);
        }
      }
      else if (command.equals("changepos") &&
               id > 0 && id2 > 0) {
        // Both positions are read before either is written, so the swap cannot overwrite a value
        // it still needs. For example, id at 2 and id2 at 5 end with id at 5 and id2 at 2.
        int pos = ttb.getNodePos(id);
        int pos2 = ttb.getNodePos(id2);
        if (pos >= 0 && pos2 >= 0) {
          ttb.setNodePos(id, pos2);
          ttb.setNodePos(id2, pos);
        }
      }
      else if (command.equals("checkForSwap") && id > 0 && id2 > 0) {

        rootNode.setAttribute("result",
                              String.valueOf(ttb.checkOneTree(id, id2)));
      }
      else if (command.equals("check") && id > 0 && mtree_id > 0) {
        rootNode.setAttribute("result",
                              String.valueOf(ttb.checkOrderChildren(id,
            mtree_id)));
      }
      else if (command.equals("fix") && id > 0 && mtree_id > 0) {
        ttb.fixOrder(id, mtree_id);
      }

      // This runs for any non-null command, even when no branch above matched. id and mtree_id may
      // still hold their -1 defaults.
      ttb.createPersonalTariffTreeUpdateEvent(this.userId, id, mtree_id, -1, this.context);
    }
  }
}
