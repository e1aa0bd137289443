/*
 * Read-only base directory of cost maps. Subclasses fetch the list for a module in getCostMaps,
 * and loadDir converts each CostMap with IdTitle::toIdTitle and appends it to items. addValue
 * returns -1 and removeValue does nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory.phone;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.IdTitle;

public abstract class CostMapDirectory extends DefaultDirectory
{
    @Override
    protected void loadDir(int moduleId)
    {
        TryCall.call( ()-> {
            List<CostMap> costMaps = getCostMaps(moduleId);
            // A null or empty result leaves items untouched.
            if (costMaps !=null && !costMaps.isEmpty())
            {
                items.addAll(costMaps.stream().map(IdTitle::toIdTitle).toList());
            }
        });
    }

    protected abstract List<CostMap> getCostMaps(int moduleId) throws BGException;

    @Override
    public int addValue(String value) {
        return -1;
    }

    @Override
    public void removeValue(int code) {}
}
