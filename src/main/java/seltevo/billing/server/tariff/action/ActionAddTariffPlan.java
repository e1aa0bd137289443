/*
 * Creates a tariff plan with a fixed default title and hands its id to getTariffPlan; the "used"
 * request parameter decides whether the plan starts out in use.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;

public class ActionAddTariffPlan extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        TariffPlan tariffPlan = new TariffPlan().setTitle("New tariff plan");
        // Any positive value marks the plan as used; zero, a negative value or a missing parameter
        // (default 0) leaves it unused.
        int actual = getIntParameter("used", 0);
        tariffPlan.setUsed(actual > 0 ? true : false);

        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con))
        {
            tariffPlanDao.update(tariffPlan);
        }

        // The id is read only after the DAO block closes, so it reflects whatever update left in
        // the bean.
        getTariffPlan(tariffPlan.getId());
    }
}
