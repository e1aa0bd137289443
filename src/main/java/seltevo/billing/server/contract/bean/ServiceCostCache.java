/*
 * Sums costs per contract and service pair: addAmount merges each CostSum into one record per
 * pair, and getAmounts returns the records in first-insert order.
 */
package seltevo.billing.server.contract.bean;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Накопитель стоимостей услуг договоров за месяц: суммы по одной паре договор-услуга складываются.
 */
public class ServiceCostCache
{
    private final Map<Long, CostSum> amounts = new LinkedHashMap<>();

    public void addAmount( CostSum costSum )
    {
        // contractId fills the high 32 bits and the masked serviceId the low 32, so a negative
        // service id cannot spill sign bits; contract 1 with service 2 gives 0x100000002.
        long key = ( (long)costSum.contractId << 32 ) | ( costSum.serviceId & 0xFFFFFFFFL );
        CostSum current = amounts.get( key );
        if( current == null )
        {
            // Stores a copy, so later additions leave the caller's CostSum unchanged.
            amounts.put( key, new CostSum( costSum.contractId, costSum.serviceId, costSum.cost ) );
        }
        else
        {
            current.cost = current.cost.add( costSum.cost );
        }
    }

    public Collection<CostSum> getAmounts()
    {
        return amounts.values();
    }
}
