/*
 * A single-method source for the stored state of one contract's traffic range.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;

/**
 * Источник сохранённого состояния диапазона трафика.
 */
public interface TrafficRangeLoader
{
    /**
     * The range is looked up by contract, tree node id and range key within the given worker
     * context, and failures surface as BGException.
     */
    public TrafficRange getRangedTraffic( TariffWorkerContext workerContext, int contractId, long treeNodeId, long key )
        throws BGException;
}
