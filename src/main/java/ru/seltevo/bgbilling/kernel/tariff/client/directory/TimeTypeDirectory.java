/*
 * Table directory over time_type.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class TimeTypeDirectory extends TableDirectory
{
    @Override
    protected void loadDir(int moduleId)
    {
        // The module id is replaced by 0, so the parent loads the same way whatever id is passed.
        super.loadDir(0);
    }

    @Override
    protected String getTableName() {
        return "time_type";
    }
}
