package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.MathContext;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.server.range.RangeManager;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст тарификации модуля: точность расчётов, режим (реального времени или пересчёт),
 * менеджер диапазонов и кэш опций договоров.
 */
public class TariffContext
    extends BGLogger
{
    public final MathContext mc;
    public final boolean realtime;
    public final RangeManager rangedTrafficManager;

    private final Map<Integer, ContractTariffOptionList> optionListMap = new ConcurrentHashMap<>();

    public TariffContext( MathContext mc, boolean realtime, RangeManager rangedTrafficManager )
    {
        this.mc = mc;
        this.realtime = realtime;
        this.rangedTrafficManager = rangedTrafficManager;
    }

    /**
     * Опции договора (кэшируются на время жизни контекста); null - ошибка загрузки.
     */
    public ContractTariffOptionList getContractTariffOptionList( ConnectionSet connectionSet, int contractId )
    {
        ContractTariffOptionList result = optionListMap.get( contractId );
        if( result == null )
        {
            try
            {
                Connection con = connectionSet.getConnection();
                result = new ContractTariffOptionDao( con ).getContractRealtimeTariffOptionList( contractId, new Date( 0 ) );
                optionListMap.put( contractId, result );
            }
            catch( Exception ex )
            {
                logError( ex );
            }
        }
        return result;
    }

    public void clearContractTariffOptionList( int contractId )
    {
        optionListMap.remove( contractId );
    }
}
