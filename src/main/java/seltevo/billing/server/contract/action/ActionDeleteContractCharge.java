/*
 * Deletes one charge of the current contract through the ChargeService of the current module.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;

/**
 * Удаляет начисление по договору.
 * Параметры запроса:
 * id - идентификатор удаляемого начисления.
 */
@Deprecated
public class ActionDeleteContractCharge extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // Without an "id" parameter the service is called with -1; the action itself checks
        // nothing.
        context.getService( ChargeService.class, mid ).chargeDelete( getContractId(), getIntParameter( "id", -1 ) );
    }
}
