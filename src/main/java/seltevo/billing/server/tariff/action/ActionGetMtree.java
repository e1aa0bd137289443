/*
 * Adds the tariff tree items of one tariff tree to the XML response, with one "treeItem" element
 * per requested module id.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetMtree extends ActionBase {

    @Override
    public void doAction() throws Exception {

        final int treeId = getIntParameter("tree_id", -1);
        final Set<Integer> moduleIds = Utils.toIntegerSet(getParameter("mids"));

        // A non-positive tree id or an empty module id set returns without adding even the
        // "treeItems" element.
        if ( treeId <= 0 || moduleIds.isEmpty() ) {
            return;
        }

        Element treeItems = XMLUtils.createElement(rootNode, "treeItems");

        TariffTreeBuilder tariffTreeBuilder = new TariffTreeBuilder(con);

        for(Integer mid : moduleIds) {
            Element treeItem = XMLUtils.createElement(treeItems, "treeItem");
            // Each module's items go into their own treeItem element, so the client can tell the
            // modules apart.
            tariffTreeBuilder.addMTreeItems(treeId, mid, treeItem, true, 0);
        }
    }

}
