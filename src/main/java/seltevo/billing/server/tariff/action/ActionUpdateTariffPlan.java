/*
 * Builds a TariffPlan bean from the request parameters and saves it through the TariffService
 * taken from the context.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;

public class ActionUpdateTariffPlan extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // The defaults are tpid -1, tpused false, use_title_in_web true and face 0. The "values"
        // parameter becomes the list of contract label ids.
        TariffPlan tariffPlan = new TariffPlan().setId(getIntParameter("tpid", -1))
                        .setUsed(getBooleanParameter("tpused", false)).setTitle(getParameter("title"))
                        .setTitleWeb(getParameter("title_web")).setUseTitleInWeb(getBooleanParameter("use_title_in_web", true))
                        .setFilterFace(getIntParameter("face", 0)).setFilterMask(getParameter("mask"))
                        .setConfig(getParameter("config"))
                        .setComment(getParameter("comment"))
                        .setDescription(getParameter("description"))
                        .setFilterContractLabelIds(Utils.toIntegerList(getParameter("values")));

        // The update runs only with a non-negative id and a title present; otherwise the action
        // does nothing and reports no error.
        if (tariffPlan.getId() >= 0 && tariffPlan.getTitle() != null)
        {
            context.getService(TariffService.class, 0).tariffPlanUpdate(tariffPlan);
            return;
        }
    }
}
