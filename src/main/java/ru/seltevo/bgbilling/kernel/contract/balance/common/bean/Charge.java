package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Расход по договору (таблица contract_charge); payback - возврат средств.
 */
public class Charge
    extends AbstractBalanceBean<Charge>
{
    private boolean payback;

    public boolean isPayback()
    {
        return payback;
    }

    public Charge setPayback( boolean payback )
    {
        this.payback = payback;
        return this;
    }
}
