/*
 * A message describing one contract's traffic range, addressed by tree node id and range key. It
 * holds the counter, the current amount, the delta just added and the maximum amount. Values are
 * set only through the full constructor and have getters only. The protected empty constructor
 * leaves every field at zero.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменение диапазона трафика договора на другом узле: новое состояние и добавленная дельта.
 */
public class TrafficRangeEvent
    extends Event
{
    private static final long serialVersionUID = 1L;

    private long treeNodeId;
    private long key;
    private int counter;
    private long amount;
    private long delta;
    private long maxAmount;

    protected TrafficRangeEvent()
    {
    }

    public TrafficRangeEvent( int moduleId, int contractId, long treeNodeId, long key, int counter, long amount, long delta, long maxAmount )
    {
        // The third Event argument is 0, and the module and contract are passed through as given.
        super( moduleId, contractId, 0 );
        this.treeNodeId = treeNodeId;
        this.key = key;
        this.counter = counter;
        this.amount = amount;
        this.delta = delta;
        this.maxAmount = maxAmount;
    }

    public long getTreeNodeId()
    {
        return treeNodeId;
    }

    public long getKey()
    {
        return key;
    }

    public int getCounter()
    {
        return counter;
    }

    public long getAmount()
    {
        return amount;
    }

    public long getDelta()
    {
        return delta;
    }

    public long getMaxAmount()
    {
        return maxAmount;
    }
}
