package ru.seltevo.bgbilling.common.bean;

import java.sql.Connection;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.dao.ContractAutopaymentDao;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMapKey;

/**
 * Проведение оплат (ru.seltevo.bgbilling.server.bean.TransactionUtils) и данные страниц оплаты
 * модулей оплаты: границы суммы и автоплатёж. Ключи настроек модуля - &lt;ПРЕФИКС&gt;_SUM_MIN,
 * &lt;ПРЕФИКС&gt;_SUM_MAX, &lt;ПРЕФИКС&gt;_AUTOPAYMENT_ENABLE в классе ключей модуля.
 */
public class TransactionUtils
    extends ru.seltevo.bgbilling.server.bean.TransactionUtils
{
    /** Кладёт в результат границы суммы оплаты sumMin и sumMax. */
    public static void setMinMaxSum( ModuleSetup moduleSetup, Map<String, Object> result, String prefix,
                                     Class<? extends ParameterMapKey> moduleSetupKeysClass )
    {
        // Here the prefix is used exactly as given, while setAutopaymentData upper-cases it.
        // Callers must pass it in the case the key class uses.
        ParameterMapKey sumMinKey = ServerUtils.getParameterMapKey( moduleSetupKeysClass, prefix + "_SUM_MIN" );
        ParameterMapKey sumMaxKey = ServerUtils.getParameterMapKey( moduleSetupKeysClass, prefix + "_SUM_MAX" );
        // A key class without one of the keys leaves that bound out of the result instead of
        // putting null.
        if( sumMinKey != null )
        {
            result.put( "sumMin", moduleSetup.getBigDecimal( sumMinKey ) );
        }
        if( sumMaxKey != null )
        {
            result.put( "sumMax", moduleSetup.getBigDecimal( sumMaxKey ) );
        }
    }

    /**
     * Кладёт в результат, доступен ли автоплатёж (autopaymentEnable: включён в модуле и на
     * договоре) и текущий автоплатёж договора (autopayment).
     */
    public static void setAutopaymentData( int moduleId, int contractId, Map<String, Object> result, Connection con, String prefix,
                                           AbstractAutopaymentManager autopaymentManager,
                                           Class<? extends ParameterMapKey> moduleSetupKeysClass )
        throws Exception
    {
        // Unlike setMinMaxSum, the prefix is upper-cased before the key lookup.
        ParameterMapKey enableKey = ServerUtils.getParameterMapKey( moduleSetupKeysClass, prefix.toUpperCase() + "_AUTOPAYMENT_ENABLE" );
        // Short-circuit: without the key, the module setup is not read at all. The contract check
        // below runs only when the module enables autopayment.
        boolean moduleEnable = enableKey != null && Setup.getSetup().getModuleSetup( moduleId ).getBoolean( enableKey );
        boolean enable = moduleEnable && ContractAutopaymentDao.isContractAutopaymentEnabled( con, moduleId, contractId );
        result.put( "autopaymentEnable", enable );
        // autopayment is put only when enabled, so readers must take its absence as no
        // autopayment.
        if( enable )
        {
            result.put( "autopayment", autopaymentManager.getCurrentAutopayment( contractId ) );
        }
    }
}
