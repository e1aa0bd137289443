/*
 * Table directory over time_range whose toString returns a fixed Russian caption meaning time
 * ranges.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class TimeRangeDirectory extends TableDirectory
{
	@Override
	protected String getTableName() {
		return "time_range";
	}

	@Override
	public String toString()
	{
		return "Диапазоны времени";
	}
}
