/*
 * Mutable holder for one detail-table row: a contract's traffic amount for one tree node, range
 * key and day, filled through chained setters that return this.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

/**
 * Трафик по диапазонам за день для контракта услуги
 */
public class TrafficRangeDayContract
{
	/**
	 * All fields start at zero until set.
	 */
	public TrafficRangeDayContract()
	{
	}

	/** ID узла учёта */
	private long treeNodeId;

	/** ID диапазона */
	private long rangeKey;

	/** день*/
	private int day;

	/** Трафик, байт */
	private long amount;

	public long getTreeNodeId()
	{
		return treeNodeId;
	}

	public long getRangeKey()
	{
		return rangeKey;
	}

	public int getDay()
	{
		return day;
	}

	public long getAmount()
	{
		return amount;
	}

	public TrafficRangeDayContract setTreeNodeId(long treeNodeId)
	{
		this.treeNodeId = treeNodeId;
		return this;
	}

	public TrafficRangeDayContract setRangeKey(long rangeKey)
	{
		this.rangeKey = rangeKey;
		return this;
	}

	/**
	 * Day of month as read from the detail table's day column.
	 */
	public TrafficRangeDayContract setDay(int day)
	{
		this.day = day;
		return this;
	}

	public TrafficRangeDayContract setAmount(long amount)
	{
		this.amount = amount;
		return this;
	}
}
