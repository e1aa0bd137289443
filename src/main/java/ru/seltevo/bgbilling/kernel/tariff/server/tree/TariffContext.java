/*
 * Holds per-module tariffing settings: the MathContext for calculations, the realtime flag and the
 * range manager, all final and fixed at construction. It also loads a contract's option periods
 * through ContractTariffOptionDao and reports failures through its BGLogger base instead of
 * throwing.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.MathContext;
import java.sql.Connection;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.server.range.RangeManager;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст тарификации модуля: точность расчётов, режим (реального времени или пересчёт),
 * менеджер диапазонов трафика.
 */
public class TariffContext
    extends BGLogger
{
    public final MathContext mc;
    public final boolean realtime;
    public final RangeManager rangedTrafficManager;

    public TariffContext( MathContext mc, boolean realtime, RangeManager rangedTrafficManager )
    {
        this.mc = mc;
        this.realtime = realtime;
        this.rangedTrafficManager = rangedTrafficManager;
    }

    /**
     * Все периоды опций договора (узлы сверяют их со временем запроса); null - ошибка загрузки.
     */
    public ContractTariffOptionList getContractTariffOptionList( ConnectionSet connectionSet, int contractId )
    {
        try
        {
            Connection con = connectionSet.getConnection();
            // Date(0) is the epoch instant and is passed as the date argument of the DAO call.
            return ContractTariffOptionDao.getContractRealtimeTariffOptionList( con, contractId, new Date( 0 ) );
        }
        catch( Exception ex )
        {
            // Any exception, including one from getConnection, is logged and turned into a null
            // result, so callers must check for null before use.
            logError( ex );
            return null;
        }
    }
}
