/*
 * Points the parent TableDirectory at table nas and uses its identifier column for titles.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class ModuleNasDirectory extends TableDirectory
{
	@Override
	protected String getTableName() {
		return "nas";
	}

	@Override
	protected String getTitleColumn() {
		return "identifier";
	}
}
