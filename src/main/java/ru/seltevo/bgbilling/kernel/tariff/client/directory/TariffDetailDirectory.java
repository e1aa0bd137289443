/*
 * Points the parent TableDirectory at table tariff_detail_cost_type and changes nothing else.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class TariffDetailDirectory extends TableDirectory
{
	@Override
	protected String getTableName()
	{
		return "tariff_detail_cost_type";
	}
}
