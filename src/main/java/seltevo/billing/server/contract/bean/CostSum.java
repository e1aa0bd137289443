/*
 * One contract's cost for one service, with a mutable BigDecimal cost so an accumulator can add
 * later sums into the same record.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

/**
 * Стоимость услуги договора за месяц (запись для contract_account).
 */
public class CostSum
{
    public final int contractId;
    public final int serviceId;
    public BigDecimal cost;

    public CostSum( int contractId, int serviceId, BigDecimal cost )
    {
        this.contractId = contractId;
        this.serviceId = serviceId;
        this.cost = cost;
    }
}
