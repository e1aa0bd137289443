/*
 * Mutable holder for a counter, an amount, a delta that starts at zero, and a limit; its fields
 * are public and read directly, and toString prints all four.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

public class TrafficRange
{
	public int counter;
	public long amount;
	public long delta;
	public long maxAmount;

	public TrafficRange( int counter, long amount, long maxAmount )
	{
		this.counter = counter;
		this.amount = amount;
		this.delta = 0;
		this.maxAmount = maxAmount;
	}

	@Override
	public String toString()
	{
		return "counter=" + counter +
			   "; amount=" + amount +
			   "; delta=" + delta +
			   "; maxAmount=" + maxAmount;
	}
}
