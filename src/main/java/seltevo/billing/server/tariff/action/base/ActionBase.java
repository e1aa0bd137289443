/*
 * Base for tariff actions. getTariffPlan loads a plan by id through TariffPlanDao on the inherited
 * connection. If the plan exists, it appends a "tariffPlan" element with its fields under the
 * inherited root node. If no plan is found, nothing is appended and no error is raised.
 */
package seltevo.billing.server.tariff.action.base;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;

/**
 * Основной экшен для тарифных операций.
 */
public abstract class ActionBase extends seltevo.billing.server.ActionBase {
    /**
     * Добавляет в ответ данные по {@link TariffPlan}.
     */
    protected void getTariffPlan(int id) throws BGException {
        TariffPlanDao tpm = new TariffPlanDao(con);
        TariffPlan tariffPlan = tpm.get(id);
        if (tariffPlan != null) {
            // The tree id is not part of the plan bean, so it is fetched in a second DAO call
            // keyed by the plan's id.
            int treeId = tpm.getTariffPlanTreeId(tariffPlan.getId());
            Element item = createElement(rootNode, "tariffPlan");
            item.setAttribute("id", String.valueOf(tariffPlan.getId()));
            item.setAttribute("title", tariffPlan.getTitle());
            // titleWeb carries the plain title when useTitleInWeb is set, and otherwise the
            // separate web title.
            item.setAttribute("titleWeb", tariffPlan.isUseTitleInWeb() ? tariffPlan.getTitle() : tariffPlan.getTitleWeb());
            item.setAttribute("tree_id", String.valueOf(treeId));
            item.setAttribute("used", tariffPlan.isUsed() ? "1" : "0");
            item.setAttribute("useTitleInWeb", tariffPlan.isUseTitleInWeb() ? "1" : "0");
            item.setAttribute("face", String.valueOf(tariffPlan.getFilterFace()));
            item.setAttribute("mask", tariffPlan.getFilterMask());
            item.setAttribute("comment", tariffPlan.getComment());
            item.setAttribute("description", tariffPlan.getDescription());
            // The config text goes through stringToLines into a child "config" element rather than
            // into an attribute.
            stringToLines(createElement(item, "config"), tariffPlan.getConfig());
        }
    }
}
