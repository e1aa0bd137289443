/*
 * Builds the list of contract limit parameter sets from the server setup. Sets are numbered from 1
 * under keys of the form contract.limit.N, and loading stops at the first N that has no label.ids
 * key, so the numbering must be contiguous. Each set's label ids and its counts, day bounds, sums
 * and minimum limit go into one ContractLimitParameters, and the constructor keeps the loaded list
 * in a package-visible field.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class LimitManagerConfig extends Config {

    final List<ContractLimitParameters> contractLimitParameters;

    public LimitManagerConfig(int moduleId, ModuleSetup moduleSetup, Setup serverSetup) {
        contractLimitParameters = load(serverSetup);
    }

    public static final List<ContractLimitParameters> load(Setup setup) {
        List<ContractLimitParameters> result = new ArrayList<ContractLimitParameters>();
        Set<Integer> contractLabelIds = null;
        // The loop condition both loads the label ids for set i and ends the loop at the first
        // gap; with sets 1 and 3 configured, only set 1 is loaded.
        for (int i = 1; (contractLabelIds = getContractLabelIds(setup, i)) != null; ++i) {
            final String prefix = "contract.limit." + i;

            // Each of these counts defaults to 0 when its key is absent.
            final int maxNotPayoffed = setup.getInt(prefix + ".maxnotpayoffed", 0);
            final int maxPartialPayoffed = setup.getInt(prefix + ".maxpartialpayoffed", 0);
            final int maxExpiredForBlock = setup.getInt(prefix + ".maxexpiredforblock", 0);

            // Absent keys default to a range of 1 to 10 days, 30 delay days and mode 1; below,
            // sums default to a range of 10 to 100 and the lowest allowed limit to -100.
            final int minDays = setup.getInt(prefix + ".mindays", 1);
            final int maxDays = setup.getInt(prefix + ".maxdays", 10);
            final int delayDays = setup.getInt(prefix + ".delaydays", 30);
            final int modeDefault = setup.getInt(prefix + ".mode.default", 1);

            final BigDecimal minSumm = setup.getBigDecimal(prefix + ".minsumm", new BigDecimal(10));
            final BigDecimal maxSumm = setup.getBigDecimal(prefix + ".maxsumm", new BigDecimal(100));

            final BigDecimal minLimit = setup.getBigDecimal(prefix + ".minlimit", new BigDecimal(-100));

            result.add(new ContractLimitParameters(
                    contractLabelIds,
                    maxNotPayoffed,
                    maxPartialPayoffed,
                    maxExpiredForBlock,
                    minDays,
                    maxDays,
                    delayDays,
                    modeDefault,
                    minSumm,
                    maxSumm,
                    minLimit
            ));
        }
        return result;
    }

    private static Set<Integer> getContractLabelIds(Setup setup, int n) {
        // A set that still uses the groups key is not loaded: an error asking for the key to be
        // renamed to label.ids is logged, and the null returned ends the loop in load.
        final String ids = setup.get("contract.limit." + n + ".label.ids", null);
        if (ids != null) {
            return Utils.toIntegerSet(ids);
        } else if (setup.get("contract.limit." + n + ".groups", null) != null) {
            BGLogger.error("ВНИМАНИЕ!!! Параметр \"contract.limit." + n + ".groups\" необходимо заменить на \"contract.limit." + n + ".label.ids\"");
        }
        return null;
    }
}
