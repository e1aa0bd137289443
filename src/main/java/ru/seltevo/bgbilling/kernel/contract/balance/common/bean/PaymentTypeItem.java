/*
 * Concrete node class over AbstractPaymentTypes; ChargeService.chargeTypeTree returns one, and the
 * second constructor hands a BalanceBaseType to the superclass.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Узел дерева типов платежей или расходов.
 */
public class PaymentTypeItem
    extends AbstractPaymentTypes<PaymentTypeItem>
{
    public PaymentTypeItem()
    {
    }

    public PaymentTypeItem( BalanceBaseType baseType )
    {
        super( baseType );
    }
}
