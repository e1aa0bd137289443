/*
 * Table directory over tariff_option.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class TariffOptionDirectory extends TableDirectory
{
    @Override
    protected void loadDir(int moduleId)
    {
        // The given module id is ignored, so the parent always loads with module 0.
        super.loadDir(0);
    }

    @Override
    protected String getTableName() {
        return "tariff_option";
    }
}
