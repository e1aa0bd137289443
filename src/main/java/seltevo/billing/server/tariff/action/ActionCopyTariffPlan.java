/*
 * Copies an existing tariff plan through TariffPlanDao and passes the id returned by
 * copyTariffPlan to getTariffPlan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;

public class ActionCopyTariffPlan extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int tpid = getIntParameter("tpid", -1);
        // A missing tpid defaults to -1 and is rejected; zero passes this check.
        if (tpid < 0)
        {
            throw new BGIllegalArgumentException();
        }

        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(con))
        {
            getTariffPlan(tariffPlanDao.copyTariffPlan(tpid));
        }
    }
}
