/*
 * Deletes one payment of the current contract by handing it to the PaymentService of the current
 * module.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;

/**
 * Удаляет платеж по договору.
 * Параметры запроса:
 * id - идентификатор удаляемого платежа.
 */
@Deprecated
public class ActionDeleteContractPayment extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // A missing "id" parameter reaches the service as -1, unchecked here.
        context.getService( PaymentService.class, mid ).paymentDelete( getContractId(), getIntParameter( "id", -1 ) );
    }
}
