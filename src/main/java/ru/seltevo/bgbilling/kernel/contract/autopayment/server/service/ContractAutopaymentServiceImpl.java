/*
 * Serves a web endpoint for contract autopayments in the current billing module. The enable flag
 * and the search of a contract's autopayment records go through a ContractAutopaymentDao that is
 * created once and then reused. Search and invocation of autopayments go through a module-specific
 * AutopaymentManager class, which is loaded by reflection from the module name on each call. The
 * offered autopayment modes and their limits are read from module setup parameters: each key is
 * the module name prefix plus a suffix, upper-cased, and a hardcoded default applies when the key
 * lookup yields null. contractAutopaymentModeCheck validates a requested mode against that offered
 * list and throws on the first rule broken.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.service;

import seltevo.billing.server.util.Config;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModeAuto;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode.ContractAutopaymentModePeriodic;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.dao.ContractAutopaymentDao;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService")
public class ContractAutopaymentServiceImpl extends AbstractService implements ContractAutopaymentService {
    /**
     * Created by getContractAutopaymentManager on first use and kept for later calls on this
     * instance, bound to the connection returned by getConnection() at that moment.
     */
    private ContractAutopaymentDao contractAutopaymentDao;

    /**
     * Per-module settings obtained through getSetup().getConfig(moduleId,
     * ContractAutopaymentConf.class); the constructor resolves the module name and tries to load
     * that module's setup-keys class, which the get* helpers use to turn key strings into
     * ParameterMapKey values.
     */
    public static class ContractAutopaymentConf extends Config {
        final String module;
        final String prefix;
        final Class<? extends ParameterMapKey> moduleSetupKeysClass;

        public ContractAutopaymentConf(int moduleId, ModuleSetup moduleSetup, Setup serverSetup) {
            String name = ModuleCache.getInstance().getModule( moduleId ).getName();
            this.module = name;
            // For a module named "mod" the prefix is "mod.", so the suffix "autopayment.enable"
            // becomes the key "MOD.AUTOPAYMENT.ENABLE" once the helpers upper-case it.
            this.prefix = name + ".";

            Class<? extends ParameterMapKey> clazz = null;
            try {
                // A missing class, or one that is not a ParameterMapKey subtype (asSubclass
                // throws), is caught here and logged at debug level only, and moduleSetupKeysClass
                // is then left null.
                clazz = Class.forName("ru.seltevo.bgbilling.modules." + name + ".server.bean.enums.ModuleSetupKeys")
                        .asSubclass(ParameterMapKey.class);
            } catch (Exception ex) {
                LogManager.getLogger().debug(ex.getMessage());
            }
            this.moduleSetupKeysClass = clazz;
        }
    }

    /**
     * The SearchResult carries the period, page and sort in, and the DAO fills the same object in
     * place before it is returned.
     */
    public SearchResult<ContractAutopayment> searchContractAutopayment(int contractId, Period period, String[] sort, Page page) throws BGException {
        return tryReturn( () -> {
            SearchResult<ContractAutopayment> searchResult = new SearchResult<>(period, page, sort);
            getContractAutopaymentManager().searchContractAutopayment( searchResult, moduleId, contractId );
            return searchResult;
        });
    }

    public boolean isEnabled(int contractId) throws BGException {
        return (boolean) tryReturn( () ->
                getContractAutopaymentManager().isEnabled( moduleId, contractId )
        );
    }

    public boolean setEnabled(int contractId, boolean enabled) throws BGException {
        // Passes the inherited userId to the DAO together with the new flag; the boolean result is
        // whatever the DAO reports.
        return (boolean) tryReturn( () ->
                getContractAutopaymentManager().setEnabled( moduleId, contractId, enabled, userId )
        );
    }

    public List<ContractAutopaymentMode> contractAutopaymentModeList(int contractId) throws BGException {
        // Reads the configuration and module setup for the inherited moduleId, then hands them to
        // the private overload so that both come from the same module.
        ContractAutopaymentConf contractAutopaymentConf = getSetup().getConfig(moduleId, ContractAutopaymentConf.class);
        return contractAutopaymentModeList(contractId, getSetup().getModuleSetup(moduleId), contractAutopaymentConf);
    }

    /**
     * Returns null, not an empty list, when the module-wide flag is off or the contract is not
     * enabled. Otherwise it returns zero to three modes in the order WEEK, MONTH, AUTO, and each
     * mode appears only when its own enable flag is true. Callers have to handle both null and
     * empty.
     */
    private List<ContractAutopaymentMode> contractAutopaymentModeList(
                int contractId,
                ModuleSetup moduleSetup,
                ContractAutopaymentConf contractAutopaymentConf
            ) throws BGException {
        boolean autopaymentEnable = getBoolean(moduleSetup, contractAutopaymentConf, "autopayment.enable", false );
        if( !autopaymentEnable ){
            return null;
        }

        // The per-contract flag comes from isEnabled, so it goes through tryReturn and the DAO
        // like an external call would.
        if( !isEnabled(contractId) ){
            return null;
        }

        List<ContractAutopaymentMode> result = new ArrayList<>();

        boolean autopaymentModeWeekEnable = getBoolean( moduleSetup, contractAutopaymentConf, "autopayment.mode.week.enable", false );
        if( autopaymentModeWeekEnable ){
            // With no setup keys present, the weekly mode uses day 1, a default sum of 50, and an
            // allowed range of 50 to 3000.
            ContractAutopaymentModePeriodic mode = new ContractAutopaymentModePeriodic()
                    .setMode( AutopaymentMode.WEEK )
                    .setDay( getInt( moduleSetup, contractAutopaymentConf, "autopayment.mode.week.day.default", 1 ) )
                    .setSum( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.week.sum.default", BigDecimal.valueOf( 50 ) ) )
                    .setSumMin( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.week.sum.min", BigDecimal.valueOf( 50 ) ) )
                    .setSumMax( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.week.sum.max", BigDecimal.valueOf( 3000 ) ) );
            result.add( mode );
        }

        boolean autopaymentModeMonthEnable = getBoolean( moduleSetup, contractAutopaymentConf, "autopayment.mode.month.enable", false );
        if( autopaymentModeMonthEnable ){
            // Built the same way as the weekly mode, but the default maximum sum is 10000 instead
            // of 3000.
            ContractAutopaymentModePeriodic mode = new ContractAutopaymentModePeriodic()
                    .setMode( AutopaymentMode.MONTH )
                    .setDay( getInt( moduleSetup, contractAutopaymentConf, "autopayment.mode.month.day.default", 1 ) )
                    .setSum( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.month.sum.default", BigDecimal.valueOf( 50 ) ) )
                    .setSumMin( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.month.sum.min", BigDecimal.valueOf( 50 ) ) )
                    .setSumMax( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.month.sum.max", BigDecimal.valueOf( 10_000 ) ) );
            result.add( mode );
        }

        boolean autopaymentModeAutoEnable = getBoolean( moduleSetup, contractAutopaymentConf, "autopayment.mode.auto.enable", false );
        if( autopaymentModeAutoEnable ){
            // The AUTO mode holds a default limit and a cap for each period. Without setup keys
            // these are day 500/3000, week 1000/5000 and month 3000/10000.
            ContractAutopaymentModeAuto mode = new ContractAutopaymentModeAuto()
                    .setDaySum( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.auto.day.sum.default", BigDecimal.valueOf( 500 ) ) )
                    .setDaySumMax( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.auto.day.sum.max", BigDecimal.valueOf( 3_000 ) ) )
                    .setWeekSum( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.auto.week.sum.default", BigDecimal.valueOf( 1_000 ) ) )
                    .setWeekSumMax( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.auto.week.sum.max", BigDecimal.valueOf( 5_000 ) ) )
                    .setMonthSum( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.auto.month.sum.default", BigDecimal.valueOf( 3_000 ) ) )
                    .setMonthSumMax( getBigDecimal( moduleSetup, contractAutopaymentConf, "autopayment.mode.auto.month.sum.max", BigDecimal.valueOf( 10_000 ) ) );
            result.add( mode );
        }

        return result;
    }

    /**
     * Returns normally only when the request is valid. The checks run in this order: nulls first,
     * then the offered list for this contract, then a match on the mode, then the limits for that
     * mode type.
     */
    public void contractAutopaymentModeCheck(int contractId, ContractAutopaymentMode autopaymentMode) throws BGException {
        if( autopaymentMode == null ){
            throw new BGIllegalArgumentException("autopaymentMode");
        }

        if( autopaymentMode.getMode() == null ){
            throw new BGIllegalArgumentException("autopaymentMode.mode");
        }

        if( autopaymentMode.getMode() == null ){
            throw new BGIllegalArgumentException("autopaymentMode.mode");
        }

        List<ContractAutopaymentMode> contractAutopaymentModeList = contractAutopaymentModeList( contractId );
        // A disabled module or contract (null) and a list with no enabled modes (empty) both
        // produce the same message and the code "autopayment.disabled".
        if( contractAutopaymentModeList == null || contractAutopaymentModeList.size() == 0 ){
            throw new BGMessageException("Невозможно подключить автоплатеж для данного договора.", "autopayment.disabled");
        }

        // Modes are matched by enum identity, and the limits of the first offered mode with the
        // same value are used for the checks below.
        ContractAutopaymentMode authorizedMode = contractAutopaymentModeList.stream()
                .filter(
                        item -> item.getMode() == autopaymentMode.getMode()
                )
                .findFirst()
                .orElse(null);
        if( authorizedMode == null ){
            throw new BGMessageException("Невозможно подключить автоплатеж данного типа.", "autopaymentMode.mode.error");
        }

        // The casts assume that a WEEK or MONTH request is a ContractAutopaymentModePeriodic and
        // an AUTO request is a ContractAutopaymentModeAuto, matching how
        // contractAutopaymentModeList builds the offered modes.
        switch( autopaymentMode.getMode() ){
            case WEEK,MONTH ->{
                ContractAutopaymentModePeriodic requestedPeriodic = (ContractAutopaymentModePeriodic) autopaymentMode;
                ContractAutopaymentModePeriodic authorizedPeriodic = (ContractAutopaymentModePeriodic) authorizedMode;

                if( requestedPeriodic.getSum() == null ){
                    throw new BGIllegalArgumentException("autopaymentMode.sum");
                }

                // The range is inclusive. With min 50 and max 3000, sums of 50 and 3000 pass,
                // 49.99 fails because min.compareTo(sum) is greater than 0, and 3000.01 fails
                // because max.compareTo(sum) is less than 0.
                if(
                        authorizedPeriodic.getSumMin().compareTo( requestedPeriodic.getSum() ) > 0
                        || authorizedPeriodic.getSumMax().compareTo( requestedPeriodic.getSum() ) < 0
                ){
                    throw new BGMessageException(
                            "Сумма должна быть в пределах от "
                                    + authorizedPeriodic.getSumMin() + " до " + authorizedPeriodic.getSumMax() + ".",
                            "autopaymentMode.sum.range"
                    );
                }
            }
            case AUTO ->{
                ContractAutopaymentModeAuto requestedAuto = (ContractAutopaymentModeAuto) autopaymentMode;
                ContractAutopaymentModeAuto authorizedAuto = (ContractAutopaymentModeAuto) authorizedMode;

                // All three limits must be present and strictly positive. A daySum of 0 fails
                // because ZERO.compareTo(0) is 0, which is >= 0.
                if(
                        requestedAuto.getDaySum() == null || BigDecimal.ZERO.compareTo( requestedAuto.getDaySum() ) >= 0
                        || requestedAuto.getWeekSum() == null || BigDecimal.ZERO.compareTo( requestedAuto.getWeekSum() ) >= 0
                        || requestedAuto.getMonthSum() == null || BigDecimal.ZERO.compareTo( requestedAuto.getMonthSum() ) >= 0
                ){
                    throw new BGMessageException( "Укажите ограничения.", "autopaymentMode.auto.sum.empty" );
                }

                // Each cap is inclusive. With a daySumMax of 3000, a daySum of 3000 passes and
                // 3000.01 fails. Day, week and month are checked in that order, so only the first
                // cap exceeded is reported.
                if(
                        requestedAuto.getDaySum() != null && authorizedAuto.getDaySumMax().compareTo( requestedAuto.getDaySum() ) < 0
                ){
                    throw new BGMessageException( "Сумма ограничения за день должна быть до " + authorizedAuto.getDaySumMax() + ".", "autopaymentMode.auto.day.sum" );
                }

                if(
                        requestedAuto.getWeekSum() != null && authorizedAuto.getWeekSumMax().compareTo( requestedAuto.getWeekSum() ) < 0
                ){
                    throw new BGMessageException( "Сумма ограничения за неделю должна быть до " + authorizedAuto.getWeekSumMax() + ".", "autopaymentMode.auto.week.sum" );
                }

                if(
                        requestedAuto.getMonthSum() != null && authorizedAuto.getMonthSumMax().compareTo( requestedAuto.getMonthSum() ) < 0
                ){
                    throw new BGMessageException( "Сумма ограничения за месяц должна быть до " + authorizedAuto.getMonthSumMax() + ".", "autopaymentMode.auto.month.sum" );
                }

            }
            // Any mode value other than WEEK, MONTH or AUTO is rejected as an illegal argument.
            default -> throw new BGIllegalArgumentException("autopaymentMode.mode");
        }
    }

    /** Создаёт менеджер автоплатежей модуля */
    private AbstractAutopaymentManager newAutopaymentManager() throws BGException
    {
        // A new manager is built on every call. The class name comes from the module name, and the
        // class needs a public constructor taking (Connection, int), which receives the current
        // connection and moduleId. Reflection failures surface through tryReturn.
        return (AbstractAutopaymentManager)tryReturn( () -> {
            ContractAutopaymentConf contractAutopaymentConf = getSetup().getConfig(moduleId, ContractAutopaymentConf.class);
            return Class.forName("ru.seltevo.bgbilling.modules." + contractAutopaymentConf.module + ".server.bean.AutopaymentManager")
                    .getConstructor(Connection.class, int.class).newInstance(getConnection(), moduleId);
        });
    }

    @Override
    public SearchResult<Autopayment> autopaymentSearch(int contractId, Period period, String[] sort, Page page)
            throws BGException
    {
        // This check sits outside tryReturn, so the exception is thrown directly instead of going
        // through the wrapper that handles the lambda.
        if (contractId <= 0)
            throw new BGIllegalArgumentException();

        return tryReturn( () -> {
            AbstractAutopaymentManager autopaymentManager = newAutopaymentManager();
            SearchResult<Autopayment> searchResult = new SearchResult<>(period, page, sort);
            autopaymentManager.searchAutopayment(searchResult, contractId);
            return searchResult;
        });
    }

    public void autopaymentInvoke( int contractId, BigDecimal amount ) throws BGException {
        tryCall( () -> {
            // Unlike in autopaymentSearch, this check runs inside tryCall, so its exception passes
            // through that wrapper.
            if( contractId <= 0 ){
                throw new BGIllegalArgumentException();
            }
            AbstractAutopaymentManager autopaymentManager = newAutopaymentManager();
            // The amount is handed to the module manager as given; contractId is the only argument
            // checked in this method.
            autopaymentManager.invokeAutopayment( contractId, amount );
        } );
    }

    private ContractAutopaymentDao getContractAutopaymentManager(){
        // orElseGet runs only while the field is null, and its lambda assigns the new DAO to the
        // field, so later calls return the same instance.
        return Optional.ofNullable( contractAutopaymentDao )
                .orElseGet( () -> contractAutopaymentDao = new ContractAutopaymentDao( getConnection() ) );
    }

    /**
     * Builds the full upper-cased key and resolves it through the module's setup-keys class. When
     * that resolution yields null, defaultValue is returned; otherwise the value is read from
     * moduleSetup.
     */
    private int getInt( ModuleSetup moduleSetup, ContractAutopaymentConf contractAutopaymentConf, String suffix, int defaultValue ){
        String key = ( contractAutopaymentConf.prefix + suffix ).toUpperCase();
        return Optional.ofNullable( ServerUtils.getParameterMapKey( contractAutopaymentConf.moduleSetupKeysClass, key ) )
                .map( parameterMapKey -> moduleSetup.getInt( parameterMapKey ) )
                .orElse( defaultValue );
    }

    /**
     * Follows the same lookup pattern as getInt, reading a boolean; missing keys give
     * defaultValue, which is false at every call site in this class.
     */
    private boolean getBoolean( ModuleSetup moduleSetup, ContractAutopaymentConf contractAutopaymentConf, String suffix, boolean defaultValue ){
        String key = ( contractAutopaymentConf.prefix + suffix ).toUpperCase();
        return Optional.ofNullable( ServerUtils.getParameterMapKey( contractAutopaymentConf.moduleSetupKeysClass, key ) )
                .map( parameterMapKey -> moduleSetup.getBoolean( parameterMapKey ) )
                .orElse( defaultValue );
    }

    /**
     * Follows the same lookup pattern as getInt, reading a BigDecimal from moduleSetup; the
     * defaults at the call sites set the limits the modes use when no key is configured.
     */
    private BigDecimal getBigDecimal( ModuleSetup moduleSetup, ContractAutopaymentConf contractAutopaymentConf, String suffix, BigDecimal defaultValue ){
        String key = ( contractAutopaymentConf.prefix + suffix ).toUpperCase();
        return Optional.ofNullable( ServerUtils.getParameterMapKey( contractAutopaymentConf.moduleSetupKeysClass, key ) )
                .map( parameterMapKey -> moduleSetup.getBigDecimal( parameterMapKey ) )
                .orElse( defaultValue );
    }
}
