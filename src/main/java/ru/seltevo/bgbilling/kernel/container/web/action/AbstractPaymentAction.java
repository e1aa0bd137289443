/*
 * Base web action for module payment pages. It renders the shared payment page and checks a
 * requested sum against the module's minimum and maximum settings. It also saves the customer
 * address and switches a contract's autopayment mode. The constructor loads the module's setup key
 * class by name, and payCheckSum builds its setting keys from that class and the uppercased module
 * name; autopaymentImpl gets its key class and prefix from the caller instead. Subclasses add
 * their own steps through the empty hooks autopaymentRegisterOrder and autopaymentRedirect, which
 * autopaymentImpl calls while it applies a mode.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.dao.ContractAutopaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.AutopaymentModeEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.PeriodWithTime;

public abstract class AbstractPaymentAction extends AbstractAction {

    /**
     * Key class of the module's settings, found by name in the constructor; it stays null when
     * loading fails, and payCheckSum then passes that null to ServerUtils.getParameterMapKey.
     */
    private Class<? extends ParameterMapKey> moduleSetupKeysClass = null;

    protected BigDecimal sum = BigDecimal.ZERO;
    protected BigDecimal sumMin = BigDecimal.ZERO;
    protected BigDecimal sumMax = null;
    protected String customerAddress = null;

    public AbstractPaymentAction(String module) {
        super(module);
        try {
            // For module name foo the class looked up is
            // ru.seltevo.bgbilling.modules.foo.server.bean.enums.ModuleSetupKeys; asSubclass
            // throws for a class that is not a ParameterMapKey, so that case ends in the same
            // catch as a missing class.
            moduleSetupKeysClass = Class.forName("ru.seltevo.bgbilling.modules." + module + ".server.bean.enums.ModuleSetupKeys").asSubclass(ParameterMapKey.class);
        } catch (Exception ex) {
            getLogger().error("Constants class for module \"{}\" not found", module);
        }
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute() throws Exception {
        // Both result params select the shared payment JSP; only when the request has getBody=true
        // is it also forwarded to the module's ../include/payment page.
        setResultParam("pageTitle", getPageTitle(1, moduleName, moduleId));
        setResultParam("jspPage", "include/payment.jsp");
        if (req.getBoolean("getBody", false)) {
            requestDispatcher(moduleName, "../include/payment");
        }
    }

    @WebOperation(title = "Проверка статусов")
    public void check() throws Exception {
        execute();
    }

    @WebOperation(title = "Платеж")
    public void pay() throws Exception {
        checkModuleOnContract(moduleId, "Оплата не доступна, модуль не подключен на договор.");

        customerAddress = req.get("customerAddress");
        // The address is stored twice, once under this module's id and once under module id 0.
        ContractUtils.saveCustomerAddress(con, moduleId, contractId, customerAddress);
        ContractUtils.saveCustomerAddress(con, 0, contractId, customerAddress);
    }

    /**
     * Returns the request sum when it is positive and inside the module's limits. Otherwise it
     * puts the error text into the result params, renders the main page again through execute and
     * throws BGMessageException with the same text.
     */
    protected BigDecimal payCheckSum() throws Exception {
        String prefixUpperCase = moduleName.toUpperCase();

        // Key names come from the uppercased module name: for module foo they are FOO_SUM_MIN and
        // FOO_SUM_MAX.
        ParameterMapKey sumMinKey = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefixUpperCase + "_SUM_MIN");
        ParameterMapKey sumMaxKey = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefixUpperCase + "_SUM_MAX");

        // A missing sum becomes zero and fails the check below; the value is rounded to two
        // decimals with HALF_EVEN, so 10.005 becomes 10.00 and 10.015 becomes 10.02.
        sum = req.getBigDecimal("sum", BigDecimal.ZERO).setScale(2, RoundingMode.HALF_EVEN);
        sumMin = moduleSetup.getBigDecimal(sumMinKey);
        sumMax = moduleSetup.getBigDecimal(sumMaxKey);

        // Both limits are inclusive: with min 100 and max 5000, the sums 100.00 and 5000.00 pass,
        // while 99.99 and 0.00 fail.
        if ((sum.compareTo(BigDecimal.ZERO) > 0) && (sum.compareTo(sumMin) >= 0) && (sum.compareTo(sumMax) <= 0)) {
            return sum;
        } else {
            final String errorMessage = "Некорректно введена сумма!";
            setResultParam("errorMessage", errorMessage);
            execute();
            throw new BGMessageException(errorMessage);
        }
    }

    @WebOperation(title = "Автоплатеж")
    public void autopayment() throws Exception {
        checkModuleOnContract(moduleId, "Операция не доступна, модуль не подключен на договор.");
    }

    /**
     * Applies the mode given by request parameter mode, but only when the module setting
     * PREFIX_AUTOPAYMENT_ENABLE and the contract's own autopayment flag are both on; otherwise it
     * only logs the contract id and the two flags.
     */
    protected void autopaymentImpl(String prefix, AbstractAutopaymentManager autopaymentManager, Class<? extends ParameterMapKey> moduleSetupKeys) throws Exception {

        ParameterMapKey autopaymentEnableKey = getParameterMapKey(moduleSetupKeys, prefix.toUpperCase() + "_AUTOPAYMENT_ENABLE");
        final boolean autopaymentEnable = moduleSetup.getBoolean(autopaymentEnableKey);
        final boolean contractAutopaymentEnabled = ContractAutopaymentDao.isContractAutopaymentEnabled(con, moduleId, contractId);

        if (autopaymentEnable && contractAutopaymentEnabled) {
            // A code that maps to no mode gives null, and the request then ends with nothing saved
            // and no event sent.
            final AutopaymentMode mode = AutopaymentMode.getAutopaymentModeByCode(req.getInt("mode", 0));

            if (mode != null) {
                Autopayment autopayment = autopaymentManager.getCurrentAutopayment(contractId);

                // An existing record is first switched off through the manager unless it is
                // already OFF. If the requested mode differs, its period is closed at now and
                // saved, and a fresh record for the contract takes its place; requesting the same
                // mode reuses the record.
                if (autopayment != null) {
                    if (autopayment.getMode() != AutopaymentMode.OFF) {
                        autopaymentManager.autopaymentOff(autopayment);
                    }

                    if (mode != autopayment.getMode()) {
                        autopayment.getPeriod().setLocalDateTimeTo(LocalDateTime.now());
                        autopaymentManager.updateAutopayment(autopayment);
                        autopayment = null;
                    }
                }

                if (autopayment == null) {
                    autopayment = new Autopayment().setContractId(contractId);
                }

                AutopaymentModeEvent autopaymentModeEvent = new AutopaymentModeEvent(contractId, moduleId, AutopaymentMode.OFF);

                // Mode data is kept as newline-separated preferences; a record without mode data
                // starts from an empty map.
                Preferences modeDataMap = (autopayment.getModeData() != null) ? new Preferences(autopayment.getModeData(), "\n") : new Preferences();

                if (mode == AutopaymentMode.OFF) {
                    // Turning off zeroes the sum, starts a new open-ended period at now and clears
                    // the access token; no order is registered in this case.
                    autopayment
                            .setMode(AutopaymentMode.OFF)
                            .setSum(BigDecimal.ZERO)
                            .setPeriod(new PeriodWithTime(LocalDateTime.now(), null))
                            .setAccessToken(null);

                } else {
                    final String prefixUpperCase = prefix.toUpperCase();

                    if (mode == AutopaymentMode.WEEK) {
                        autopaymentWeek(prefixUpperCase, modeDataMap, autopayment, moduleSetupKeys);
                        autopaymentModeEvent.setAutopaymentMode(AutopaymentMode.WEEK);

                    } else if (mode == AutopaymentMode.MONTH) {
                        autopaymentMonth(prefixUpperCase, modeDataMap, autopayment, moduleSetupKeys);
                        autopaymentModeEvent.setAutopaymentMode(AutopaymentMode.MONTH);

                    } else if (mode == AutopaymentMode.AUTO) {
                        autopaymentAuto(prefixUpperCase, modeDataMap, autopayment, moduleSetupKeys);
                        autopaymentModeEvent.setAutopaymentMode(AutopaymentMode.AUTO);
                    }

                    // The value returned by saveCustomerAddress, not the raw request parameter, is
                    // passed to autopaymentRegisterOrder together with the sum that the mode
                    // branch left on the record.
                    final String customerAddress = ContractUtils.saveCustomerAddress(con, moduleId, contractId, req.get("customerAddress"));

                    autopaymentRegisterOrder(autopayment.getSum(), customerAddress);
                }

                autopayment.setModeData(modeDataMap.toString());
                autopaymentManager.updateAutopayment(autopayment);

                EventProcessor.getInstance().request(autopaymentModeEvent);

                // The redirect flag is true when the saved record's mode is anything other than
                // OFF.
                autopaymentRedirect(autopayment.getMode() != AutopaymentMode.OFF);
            }
        } else {
            getLogger().error("ContractId: {}; autopaymentEnable: {}; contractAutopaymentEnabled: {}", contractId, autopaymentEnable, contractAutopaymentEnabled);
        }
    }

    /**
     * Empty hook for subclasses, called only for a non-OFF mode and before the record is saved.
     */
    protected void autopaymentRegisterOrder(final BigDecimal sum, final String customerAddress) throws Exception {
    }

    /**
     * Empty hook for subclasses, called last in autopaymentImpl, after the record is saved and the
     * event is requested.
     */
    protected void autopaymentRedirect(final boolean redirect) throws Exception {
    }
}
