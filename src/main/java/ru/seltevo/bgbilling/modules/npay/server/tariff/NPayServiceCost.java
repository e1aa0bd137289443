package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;

/**
 * Стоимость абонентской услуги за расчётный период; monthAmount и periodAmount - количество
 * услуги за месяц и за период (для пропорции по количеству), null - не задано.
 */
public class NPayServiceCost
    extends ServiceCost
{
    public BigDecimal monthAmount;
    public BigDecimal periodAmount;

    public NPayServiceCost()
    {
    }

    public NPayServiceCost( int serviceId, int accountingPeriodDays )
    {
        this.serviceId = serviceId;
        this.accountingPeriodDays = accountingPeriodDays;
    }

    /**
     * The copy carries the dates and both amounts. The BigDecimal references are shared, and since
     * BigDecimal is immutable, neither copy can change the other's amounts.
     */
    @Override
    protected ServiceCost newCostInternal()
    {
        NPayServiceCost result = new NPayServiceCost( serviceId, accountingPeriodDays );
        result.date1 = date1;
        result.date2 = date2;
        result.monthAmount = monthAmount;
        result.periodAmount = periodAmount;
        return result;
    }
}
