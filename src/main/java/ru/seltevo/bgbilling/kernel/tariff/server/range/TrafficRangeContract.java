/*
 * Plain bean holding a tree node id, a range key, a counter, an amount and a limit. Each setter
 * returns the same instance, so all values can be set in one chained expression. Any field left
 * unset stays zero, and there are no checks tying amount to maxAmount.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

public class TrafficRangeContract
{
	private long treeNodeId;
	private long rangeKey;
	private long counter;
	private long amount;
	private long maxAmount;

	public long getCounter()
	{
		return counter;
	}

	public long getAmount()
	{
		return amount;
	}

	public long getMaxAmount()
	{
		return maxAmount;
	}

	public long getTreeNodeId()
	{
		return treeNodeId;
	}

	public long getRangeKey()
	{
		return rangeKey;
	}

	public TrafficRangeContract setCounter( long counter )
	{
		this.counter = counter;

		return this;
	}

	public TrafficRangeContract setAmount( long amount )
	{
		this.amount = amount;

		return this;
	}

	public TrafficRangeContract setMaxAmount( long maxAmount )
	{
		this.maxAmount = maxAmount;

		return this;
	}

	public TrafficRangeContract setTreeNodeId( long treeNodeId )
	{
		this.treeNodeId = treeNodeId;

		return this;
	}

	public TrafficRangeContract setRangeKey( long rangeKey )
	{
		this.rangeKey = rangeKey;

		return this;
	}
}
