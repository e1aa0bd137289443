/*
 * Loads the tariff plan named by the "tpid" parameter, passing -1 when it is absent.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

public class ActionGetTariffPlan extends ActionBase {

  @Override
  public void doAction() throws Exception {
    getTariffPlan(getIntParameter("tpid", -1));
  }
}
