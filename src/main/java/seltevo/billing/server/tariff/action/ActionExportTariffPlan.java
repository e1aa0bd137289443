/*
 * Writes one tariff plan into the XML response as a "tariffs/tariff" element. The element carries
 * the plan's title, filter settings, in-use flag and config lines. It also gets a "module" child
 * for each module tree under the plan's tree, each filled with that module's tree items.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;
import ru.seltevo.common.Utils;

public class ActionExportTariffPlan extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        int tpid = getIntParameter("tpid", -1);
        // A negative or missing tpid produces no output and no error.
        if (tpid >= 0)
        {
            TariffPlanDao tpm = new TariffPlanDao(con);
            TariffPlan tp = tpm.get(tpid);

            Element tariffs = createElement(rootNode, "tariffs");
            Element tariff = createElement(tariffs, "tariff");
            tariff.setAttribute("title", tp.getTitle());
            tariff.setAttribute("face", String.valueOf(tp.getFilterFace()));
            tariff.setAttribute("mask", tp.getFilterMask());
            // The contract label ids are written as a single string in the "groups" attribute.
            tariff.setAttribute("groups", Utils.toString(tp.getFilterContractLabelIds()));
            tariff.setAttribute("actual", String.valueOf(tp.isUsed()));
            stringToLines(createElement(tariff, "config"), tp.getConfig());
            int treeId = tpm.getTariffPlanTreeId(tpid);
            // Keys are module tree ids and values are module ids, as the loop below reads them.
            Map<Integer, Integer> moduleTreesMap = tpm.getModuleTrees(treeId);
            Iterator<Integer> it = moduleTreesMap.keySet().iterator();
            int moduleTreeId = 0;
            int moduleId = 0;
            Element module = null;
            Element tree = null;
            while (it.hasNext())
            {
                moduleTreeId = it.next();
                moduleId = moduleTreesMap.get(moduleTreeId);
                module = createElement(tariff, "module");
                module.setAttribute("mid", String.valueOf(moduleId));
                module.setAttribute("treeId", String.valueOf(moduleTreeId));
                tree = createElement(module, "tree");

                TariffTreeBuilder ttb = new TariffTreeBuilder(con);
                // Items are fetched by the plan's tree id and the module id; the module tree id
                // only goes into the "treeId" attribute.
                ttb.addMTreeItems(treeId, moduleId, tree, true, 0);
            }
        }
    }
}
