/*
 * Base class for web actions in the billing web container. It gathers values from the request and
 * from module settings into an ordered result map. requestDispatcher then copies that map into
 * request attributes and includes a JSP at /WEB-INF/jspf/<module>/<jsp>.jsp. The helpers read the
 * fields req, context, con, moduleSetup, moduleId and contractId, so these must be set before any
 * helper runs. Payment helpers find a module's server class by reflection as "<server
 * package>.Module" and only use it when it carries the BGPaymentModule annotation. activateCard
 * turns a prepaid card into a payment: it validates the card, records the payment, commits,
 * updates the balance and queues events for after the commit.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.BGPaymentModule;
import seltevo.billing.server.contract.bean.ContractManager;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.AbstractTransactionStatus;
import ru.seltevo.bgbilling.common.bean.TransactionUtils;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.basic.server.bean.ModulePaymentMethods;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.modules.card.server.bean.CardDao;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Extends BGLogger so every helper can report a swallowed exception through logError instead of
 * failing the whole page.
 */
public abstract class AbstractAction extends BGLogger {

    /**
     * -1 marks an unset id; setModulePaymentMethods treats any contractId that is not positive as
     * "no contract" and lists no modules.
     */
    protected int userId = -1;
    protected int moduleId = -1;
    protected int contractId = -1;
    protected String moduleName;
    protected Setup setup = null;
    protected ModuleSetup moduleSetup = null;
    protected ActionContext context;
    protected ActionRequest req;

    /**
     * Every value the JSP will see is stored here. LinkedHashMap keeps insertion order, so
     * requestDispatcher sets request attributes in the order the helpers added them. Capacity 8 is
     * only an initial size and the map grows as needed.
     */
    final Map<String, Object> result = new LinkedHashMap<>(8);
    static final String ACTION_RESULT = "result";
    protected ConnectionSet connectionSet;
    protected Connection con;

    public AbstractAction(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * "jspPage" is stored before the optional include, so the body JSP already finds it in the
     * copied attributes. The include only happens when the request flag getBody is true; otherwise
     * the map stays in place for whatever renders the action.
     */
    public void execute() throws Exception {
        setResultParam("jspPage", moduleName + "/body.jsp");

        if (req.getBoolean("getBody", false)) {
            requestDispatcher(moduleName, "body");
        }
    }

    protected void setResult(Object result) {
        this.result.put(ACTION_RESULT, result);
    }

    protected Map<String, Object> getResult() {
        return result;
    }

    /**
     * moduleId 0 selects the kernel contract module in the three-argument overload.
     */
    protected String getPageTitle(int webMenuItemId, String moduleName) throws Exception {
        return getPageTitle(webMenuItemId, moduleName, 0);
    }

    /**
     * Finds the menu title for webMenuItemId. moduleId 0 uses the kernel contract Module directly.
     * Otherwise the cached module is used only when its name equals moduleName, and its "<server
     * package>.Module" class is created by reflection; a reflection failure is rethrown wrapped in
     * BGException. When no menu item matches, or the name differs, the fallback is the cached
     * module's GUI title. When no module was found at all (moduleId 0 or not cached), the fallback
     * is a fixed default title.
     */
    protected String getPageTitle(int webMenuItemId, String moduleName, int moduleId) throws Exception {
        BGModule bgModule = null;
        ModuleBase moduleBase = null;
        if (moduleId == 0) {
            moduleBase = new ru.seltevo.bgbilling.kernel.contract.api.server.Module();
        } else {
            bgModule = ModuleCache.getInstance().getModule(moduleId);
            if (bgModule != null && bgModule.getName().equals(moduleName)) {
                try {
                    moduleBase = (ModuleBase) Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module")
                            .getConstructor().newInstance();
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            }
        }
        if (moduleBase != null) {
            for (MenuItem menuItem : moduleBase.getWebMenuItems(con, moduleName, moduleId)) {
                if (menuItem.getId() == webMenuItemId) {
                    return menuItem.getTitle();
                }
            }
        }
        // bgModule stays null both when moduleId is 0 and when the cache has no entry, so either
        // case returns the fixed default.
        return bgModule == null ? "Оплата" : bgModule.getGuiTitle();
    }

    protected void setResultParam(String name, Object param) {
        result.put(name, param);
    }

    protected Object getResultParam(String name) {
        return result.get(name);
    }

    /**
     * Builds a newest-first list of years ending at the current year. With showyears = 3 and
     * current year Y the ids and titles are Y, Y-1 and Y-2. A value of 0 or less leaves the list
     * empty. The list is written to the passed Result, not to the result map.
     */
    protected void addYearsElement(Result<?> result, ParameterMap moduleSetup) {
        int showYears = moduleSetup.getInt("showyears", 3);
        int currentYear = new GregorianCalendar().get(Calendar.YEAR);

        List<IdTitle> yearList = new ArrayList<>();
        for (int i = 0; i < showYears; i++) {
            int yearValue = currentYear - i;
            IdTitle year = new IdTitle();
            year.setId(yearValue);
            year.setTitle(String.valueOf(yearValue));
            yearList.add(year);
        }
        result.setAttribute("year_list", yearList);
    }

    /**
     * day_from счет с 0, у другой функции со своим указателем начиная с 1
     */
    @Deprecated
    protected Period getPeriodByYearsAndDays() {
        // The raw request values are echoed into the result map before they are normalized. A
        // positive "day" overrides both bounds. A bound of 0 or less becomes day 1 for the start,
        // or for the end the actual maximum taken from currentDate.
        Calendar currentDate = new GregorianCalendar();

        int year = req.getInt("year", currentDate.get(Calendar.YEAR));
        // The request carries the month 1-based; it becomes 0-based when it is passed to Period
        // below.
        int month = req.getInt("month", currentDate.get(Calendar.MONTH) + 1);
        int dayFrom = req.getInt("day_from", 0);
        int dayTo = req.getInt("day_to", 0);
        int day = req.getInt("day", 0);

        setResultParam("year", year);
        setResultParam("month", month);
        setResultParam("day_from", dayFrom);
        setResultParam("day_to", dayTo);

        if (day > 0) {
            dayFrom = day;
            dayTo = day;
        }
        if (dayFrom <= 0) {
            dayFrom = 1;
        }
        if (dayTo <= 0) {
            dayTo = currentDate.getActualMaximum(Calendar.DATE);
        }

        Period p = new Period(year, month - 1, dayFrom, dayTo);
        setResultParam("date_from", p.getDateFrom());
        setResultParam("date_to", p.getDateTo());
        // "day" is published only when the period covers a single date, so the page can show the
        // single-day selection.
        if (TimeUtils.dateEqual(p.getDateFrom(), p.getDateTo())) {
            setResultParam("day", p.getDateFromCalendar().get(Calendar.DAY_OF_MONTH));
        }
        setResultParam("period", p);

        setResultParam("now", new Date());

        return p;
    }

    /**
     * Builds a period from year, month, day_from and day_to, clamped to the chosen month, and
     * reports the clamped values in a "date" XML element instead of the result map.
     */
    protected Period getPeriodByYearMonthDays() {
        Period period = new Period();
        Calendar calendar = new GregorianCalendar();
        // Clearing the time part makes the start fall on midnight and lets the end-of-day
        // arithmetic below land on the last millisecond.
        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);

        int year = req.getInt("year", calendar.get(Calendar.YEAR));
        // The day is set to 1 before year and month change, because the lenient Calendar would
        // roll over otherwise. For example, on the 31st, switching to a 30-day month would move
        // into the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        int month = req.getInt("month", calendar.get(Calendar.MONTH) + 1);
        // A month outside 1..12 falls back to the current month rather than throwing.
        if (month < 1 || month > 12) {
            month = calendar.get(Calendar.MONTH) + 1;
        }
        calendar.set(Calendar.MONTH, month - 1);

        int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        int dayFrom = req.getInt("day_from", 1);
        // An invalid start becomes 1 and an invalid end becomes the last day. In a 28-day
        // February, day_from=0 and day_to=31 yield 1 and 28. day_to=5 with day_from=10 also yields
        // 28.
        if (dayFrom < 1 || dayFrom > dayMax) {
            dayFrom = 1;
        }
        calendar.set(Calendar.DAY_OF_MONTH, dayFrom);
        period.setDateFrom(calendar.getTime());

        int dayTo = req.getInt("day_to", dayMax);
        if (dayTo < dayFrom || dayTo > dayMax) {
            dayTo = dayMax;
        }

        calendar.set(Calendar.DAY_OF_MONTH, dayTo);
        // One day forward and minus 1 ms gives 23:59:59.999 on dayTo, an inclusive end. This
        // relies on the time being cleared at the start.
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        period.setDateTo(calendar.getTime());

        // The normalized values go to the XML root node, so callers see the corrected year, month
        // and days, not the raw request.
        Element dateElement = XMLUtils.createElement(context.getRootNode(), "date");
        dateElement.setAttribute("year", String.valueOf(year));
        dateElement.setAttribute("month", String.valueOf(month));
        dateElement.setAttribute("day_from", String.valueOf(dayFrom));
        dateElement.setAttribute("day_to", String.valueOf(dayTo));
        return period;
    }
    
    /**
     * Like getPeriodByYearMonthDays, but for a single optional day. Time fields are not cleared,
     * so both dates keep the current time of day. A missing or out-of-range day gives the whole
     * month, from day 1 to the last day, and is reported as 0. A valid day gives a start and end
     * at the same instant.
     */
    protected Period getPeriodByYearMonthDay() {
        Period period = new Period();
        Calendar now = new GregorianCalendar();
        Calendar calendar = (Calendar) now.clone();
        // The day is reset to 1 before year and month change, for the same rollover reason as
        // above.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        int year = req.getInt("year", calendar.get(Calendar.YEAR));
        calendar.set(Calendar.YEAR, year);
        int month = req.getInt("month", calendar.get(Calendar.MONTH) + 1);
        if (month < 1 || month > 12) {
            month = calendar.get(Calendar.MONTH) + 1;
        }
        calendar.set(Calendar.MONTH, month - 1);

        int day = req.getInt("day", 0);
        int dayMax = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day < 1 || day > dayMax) {
            day = 0;
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            period.setDateFrom(calendar.getTime());
            calendar.set(Calendar.DAY_OF_MONTH, dayMax);
            period.setDateTo(calendar.getTime());            
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, day);
            period.setDateFrom(calendar.getTime());
            period.setDateTo(calendar.getTime());
        }

        Element dateElement = XMLUtils.createElement(context.getRootNode(), "date");
        dateElement.setAttribute("year", String.valueOf(year));
        dateElement.setAttribute("month", String.valueOf(month));
        dateElement.setAttribute("day", String.valueOf(day));
        return period;
    }

    protected Page getPage() {
        return getPage(10);
    }

    /**
     * pageIndex defaults to 1 and pageSize to the given default. The Page is also published as
     * "page" so the JSP can render paging.
     */
    protected Page getPage(int defaultPageSize) {
        Page page = new Page();
        page.setPageIndex(req.getInt("pageIndex", 1));
        page.setPageSize(req.getInt("pageSize", defaultPageSize));
        setResultParam("page", page);
        return page;
    }

    /**
     * Unlike the other period helpers, month is not range-checked here. It is converted to 0-based
     * and passed with the day bounds 1 and 32 to Period.
     */
    protected Period getPeriod() {
        Calendar nowDate = new GregorianCalendar();

        int mm = req.getInt("month", nowDate.get(Calendar.MONTH) + 1);
        int yy = req.getInt("year", nowDate.get(Calendar.YEAR));

        Period period = new Period(yy, mm - 1, 1, 32);
        setResultParam("period", period);

        return period;
    }

    /**
     * Returns the request "status" or, when it is absent, the default's code. The full status list
     * is obtained by reflectively calling the static values() on the default's class. If that
     * fails, the error is logged and "statusList" is simply not set, while the status is still
     * returned.
     */
    protected String getStatus(AbstractTransactionStatus statusDefault) {
        String status = req.get("status");
        if (status == null) {
            status = statusDefault.getCode();
        }
        setResultParam("status", status);
        try{
            // добавляем список статусов
            setResultParam("statusList", Arrays.asList((AbstractTransactionStatus[]) statusDefault.getClass().getMethod("values").invoke(statusDefault)));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            logError(ex);
        }
        return status;
   }

    /**
     * Passes the shared result map so TransactionUtils writes the limits straight into what the
     * JSP receives. The prefix is uppercased to match the setup key names.
     */
    protected void setMinMaxSum(String prefix, Class<? extends ParameterMapKey> moduleSetupKeysClass) {
        TransactionUtils.setMinMaxSum(moduleSetup, result, prefix.toUpperCase(), moduleSetupKeysClass);
    }

    /**
     * Publishes "paymentMethods" only for a module whose Module class has BGPaymentModule. Any
     * exception, including a module missing from the cache, is swallowed and leaves the parameter
     * absent.
     */
    protected void setPaymentMethods() {
        BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
        try {
            Class<?> clazz = Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module");
            if (clazz.isAnnotationPresent(BGPaymentModule.class)) {
                ModuleBase moduleBase = (ModuleBase) clazz.getConstructor().newInstance();
                setResultParam("paymentMethods", moduleBase.getPaymentMethods(bgModule.getId()));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Same lookup as setPaymentMethods, but publishes "autopaymentMethods"; failures also leave it
     * absent.
     */
    protected void setAutopaymentMethods() {
        BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
        try {
            Class<?> clazz = Class.forName(bgModule.getInstalledModule().getPackageServer() + ".Module");
            if (clazz.isAnnotationPresent(BGPaymentModule.class)) {
                ModuleBase moduleBase = (ModuleBase) clazz.getConstructor().newInstance();
                setResultParam("autopaymentMethods", moduleBase.getAutopaymentMethods(bgModule.getId()));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Lists payment methods of every payment module attached to the contract and enabled in
     * settings. Without a positive contractId, or if loading the contract's modules fails, the id
     * set stays empty, every module is skipped, and an empty list is still published.
     */
    protected void setModulePaymentMethods() {
        List<ModulePaymentMethods> modulePaymentMethods = new ArrayList<>();
        Set<Integer> contractModuleIds = new HashSet<>();
        if (contractId > 0) {
            try {
                contractModuleIds = new ContractModuleDao(con).getContractModuleSet(contractId);
            } catch (Exception ex) {
                logError(ex);
            }
        }
        for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
            if (!contractModuleIds.contains(bgModule.getId())) {
                continue;
            }
            // Each module is tried separately, so one module with a missing class, missing
            // ModuleSetupKeys enum or failing call is skipped without dropping the others.
            try {
                String serverPkg = bgModule.getInstalledModule().getPackageServer();
                Class<?> clazz = Class.forName(serverPkg + ".Module");
                if (clazz.isAnnotationPresent(BGPaymentModule.class)) {
                    Class<?extends ParameterMapKey> moduleSetupKeysClass = Class.forName(serverPkg + ".bean.enums.ModuleSetupKeys").asSubclass(ParameterMapKey.class);
                    // The enable flag is looked up by the name "<MODULE NAME>_ENABLE" in "<server
                    // package>.bean.enums.ModuleSetupKeys" and read from the global Setup for that
                    // module id.
                    ParameterMapKey moduleEnable = ServerUtils.getParameterMapKey(moduleSetupKeysClass, bgModule.getName().toUpperCase()+"_ENABLE");
                    if (Setup.getSetup().getModuleSetup(bgModule.getId()).getBoolean(moduleEnable)) {
                        ModuleBase moduleBase = (ModuleBase) clazz.getConstructor().newInstance();
                        ModulePaymentMethods methods = new ModulePaymentMethods().
                                setBgModule(bgModule).
                                setPaymentMethods(moduleBase.getPaymentMethods(bgModule.getId())).
                                setAutopaymentData(moduleBase.getContractAutopaymentData(bgModule.getId(), contractId, con)).
                                setPaymentMode(moduleBase.getPaymentMode());
                        modulePaymentMethods.add(methods);
                    }
                }
            } catch (Exception ignore) {}
        }
        setResultParam("modulePaymentMethods", modulePaymentMethods);
    }

    /**
     * Thin delegate that supplies the shared result map to TransactionUtils.
     */
    protected void setAutopaymentData(int moduleId, int contractId, ModuleSetup moduleSetup, Connection con, String prefix,
            AbstractAutopaymentManager autopaymentManager, Class<? extends ParameterMapKey> moduleSetupKeysClass) throws Exception {
        TransactionUtils.setAutopaymentData(moduleId, contractId, result, con, prefix, autopaymentManager, moduleSetupKeysClass);
    }

    /**
     * Keys are resolved by name as
     * "<PREFIX>_FISCALIZATION_CUSTOMER_ADDRESS_ENABLE/TITLE/REQUIRED". If the module's keys class
     * has no ENABLE key, nothing is published.
     */
    protected void setCustomerAddress(String prefix, Class<? extends ParameterMapKey> moduleSetupKeysClass) throws Exception {
        prefix = prefix.toUpperCase();
        ParameterMapKey keyCustomerAddressEnable = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefix + "_FISCALIZATION_CUSTOMER_ADDRESS_ENABLE");
        if (keyCustomerAddressEnable != null) {
            Setup setup = Setup.getSetup();
            ParameterMapKey keyCustomerAddressTitle = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefix + "_FISCALIZATION_CUSTOMER_ADDRESS_TITLE");
            ParameterMapKey keyCustomerAddressRequired = ServerUtils.getParameterMapKey(moduleSetupKeysClass, prefix + "_FISCALIZATION_CUSTOMER_ADDRESS_REQUIRED");
            // The enable flag comes from moduleSetup when present, otherwise from the global
            // Setup. The local setup shadows the field of the same name.
            boolean customerAddressEnable = moduleSetup != null
                    ? moduleSetup.getBoolean(keyCustomerAddressEnable)
                    : setup.getBoolean(keyCustomerAddressEnable);
            setResultParam("customerAddressEnable", customerAddressEnable);
            ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId);
            if (customerAddressEnable) {
                // Title and required flag come only from moduleSetup. A null moduleSetup, or a
                // null mapped value, falls back to the fixed prompt text and false.
                setResultParam("customerAddressTitle", Optional.ofNullable(moduleSetup).
                        map(a->a.get(keyCustomerAddressTitle)).
                        orElse("Укажите E-mail или номер сотового для отправки чека"));
                setResultParam("customerAddressRequired", Optional.ofNullable(moduleSetup).
                        map(a->a.getBoolean(keyCustomerAddressRequired)).
                        orElse(false));
                setResultParam("customerAddress", contractModuleConfigDao.get(contractId, "customerAddress"));
            }
            // "paymentPhone" is published whenever the ENABLE key exists, even when the address
            // option is turned off.
            setResultParam("paymentPhone", contractModuleConfigDao.get(contractId, "payment.phone"));
        }
    }

    /**
     * Reads a static int field by name. A missing field, a non-int value or an access error all
     * return defaultValue.
     */
    private int getIntFieldValue(Class<?> constantsClass, String fieldName, int defaultValue) {
        int result = defaultValue;
        try {
            result = (int)constantsClass.getDeclaredField(fieldName).get(null);
        } catch (Exception ignore) {}
        return result;
    }

    /**
     * Returns null when the field is missing or cannot be read, so callers that pass the result on
     * to moduleSetup get whatever moduleSetup does with a null key.
     */
    protected ParameterMapKey getParameterMapKey(Class<? extends ParameterMapKey> moduleSetupKeys, String fieldName) {
        try {
            return (ParameterMapKey)moduleSetupKeys.getDeclaredField(fieldName).get(null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The required flag and the stored e-mail are looked up only when the option is enabled;
     * otherwise only "customerEmailEnable" is set.
     */
    protected void setCustomerEmail(boolean customerEmailEnable, boolean customerEmailRequired) throws Exception {
        setResultParam("customerEmailEnable", customerEmailEnable);
        if (customerEmailEnable) {
            setResultParam("customerEmailRequired", customerEmailRequired);
            ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao(con, moduleId);
            setResultParam("customerEmail", contractModuleConfigDao.get(contractId, "customerEmail"));
        }
    }

    /**
     * Fills all form parameters and then renders "<module>/form.jsp". The include must come last,
     * because requestDispatcher copies the map at that moment. The autopayment part runs only when
     * a manager class is given, and that class needs a public (Connection, int) constructor.
     */
    protected void paymentForm(String moduleName, Class<? extends ParameterMapKey> moduleSetupKeysClass, Class<?> autopaymentManagerClass) throws Exception {
        setMinMaxSum(moduleName, moduleSetupKeysClass);
        setCustomerAddress(moduleName, moduleSetupKeysClass);
        setPaymentMethods();
        if (autopaymentManagerClass != null) {
            AbstractAutopaymentManager autopaymentManager =
                    (AbstractAutopaymentManager) autopaymentManagerClass.getConstructor(Connection.class, int.class).newInstance(con, moduleId);
            setAutopaymentData(moduleId, contractId, moduleSetup, con, moduleName, autopaymentManager, moduleSetupKeysClass);
            setAutopaymentMethods();
        }
        requestDispatcher(moduleName, "form");
    }

    /**
     * Copies each result entry as its own request attribute and also exposes the whole map as
     * "dataMap". include, unlike forward, appends the JSP output to the current response. Any
     * failure is logged and not rethrown, so the caller continues.
     */
    protected void requestDispatcher(final String module, final String jsp) {
        try {
            for (Map.Entry<String, Object> e : result.entrySet()) {
                context.request.setAttribute(e.getKey(), e.getValue());
            }

            context.response.setContentType("text/html; charset=utf-8");
            context.request.setAttribute("dataMap", result);
            context.request.setAttribute("contentType", ActionResultContentType.binary);
            context.request.getRequestDispatcher("/WEB-INF/jspf/" + module + "/" + jsp + ".jsp").include(context.getRequest(), context.getResponse());
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Day and sum defaults come from moduleSetup under
     * "<PREFIX>_AUTOPAYMENT_MODE_WEEK_DAY_DEFAULT" and "..._WEEK_SUM_MIN". The request values
     * dayOfWeek and weekSum override them. Both are stored as strings in modeDataMap, and the sum
     * with WEEK mode goes onto the autopayment.
     */
    protected void autopaymentWeek(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<? extends ParameterMapKey> moduleSetupClass) {
        ParameterMapKey keyDayDefault = getParameterMapKey(moduleSetupClass, prefix.toUpperCase()+"_AUTOPAYMENT_MODE_WEEK_DAY_DEFAULT");
        int autopaymentWeekDay = moduleSetup.getInt(keyDayDefault);
        modeDataMap.set("autopayment.mode.week.day", String.valueOf(
                req.getInt("dayOfWeek", autopaymentWeekDay)));
        ParameterMapKey keyWeekSumDefault = getParameterMapKey(moduleSetupClass, prefix.toUpperCase()+"_AUTOPAYMENT_MODE_WEEK_SUM_MIN");
        BigDecimal autopaymentWeekSum = moduleSetup.getBigDecimal(keyWeekSumDefault);
        autopaymentWeekSum = req.getBigDecimal("weekSum", autopaymentWeekSum);
        modeDataMap.set("autopayment.mode.week.sum", String.valueOf(autopaymentWeekSum));
        autopayment.setSum(autopaymentWeekSum);
        autopayment.setMode(AutopaymentMode.WEEK);
    }

    /**
     * The day default is taken from the key's declared default value, not from moduleSetup, and is
     * parsed with 1 as fallback. The request values dayOfMonth and monthSum override the defaults.
     * The autopayment gets the month sum and MONTH mode.
     */
    protected void autopaymentMonth(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<? extends ParameterMapKey> moduleSetupKeys) {
        ParameterMapKey autopaymentMonthDay = getParameterMapKey(moduleSetupKeys, prefix.toUpperCase()+"_AUTOPAYMENT_MODE_MONTH_DAY_DEFAULT");
        modeDataMap.set("autopayment.mode.month.day", String.valueOf(
                req.getInt("dayOfMonth", Utils.parseInt(autopaymentMonthDay.getDefaultValue(), 1))));
        BigDecimal autopaymentMonthSum = moduleSetup.
                getBigDecimal(getParameterMapKey(moduleSetupKeys, prefix.toUpperCase()+"_AUTOPAYMENT_MODE_MONTH_SUM_DEFAULT"));
        autopaymentMonthSum = req.getBigDecimal("monthSum", autopaymentMonthSum);
        modeDataMap.set("autopayment.mode.month.sum", String.valueOf(autopaymentMonthSum));
        autopayment.setSum(autopaymentMonthSum);
        autopayment.setMode(AutopaymentMode.MONTH);
    }

    /**
     * Stores three caps (day, week and month), each defaulting from moduleSetup and overridable by
     * maxDaySum, maxWeekSum and maxMonthSum. Only the day cap is set as the autopayment sum.
     */
    protected void autopaymentAuto(String prefix, Preferences modeDataMap, Autopayment autopayment, Class<? extends ParameterMapKey> moduleSetupKeys) {
        BigDecimal autopaymentAutoMaxDaySum = moduleSetup.getBigDecimal(getParameterMapKey(moduleSetupKeys, prefix.toUpperCase()+"_AUTOPAYMENT_MODE_AUTO_DAY_SUM_DEFAULT"));
        autopaymentAutoMaxDaySum = req.getBigDecimal("maxDaySum", autopaymentAutoMaxDaySum);
        modeDataMap.set("autopayment.mode.auto.day.sum", String.valueOf(autopaymentAutoMaxDaySum));
        BigDecimal autopaymentAutoMaxWeekSum = moduleSetup.getBigDecimal(getParameterMapKey(moduleSetupKeys, prefix.toUpperCase()+"_AUTOPAYMENT_MODE_AUTO_WEEK_SUM_DEFAULT"));
        autopaymentAutoMaxWeekSum = req.getBigDecimal("maxWeekSum", autopaymentAutoMaxWeekSum);
        modeDataMap.set("autopayment.mode.auto.week.sum", String.valueOf(autopaymentAutoMaxWeekSum));
        BigDecimal autopaymentAutoMaxMonthSum = moduleSetup.getBigDecimal(getParameterMapKey(moduleSetupKeys, prefix.toUpperCase()+"_AUTOPAYMENT_MODE_AUTO_MONTH_SUM_DEFAULT"));
        autopaymentAutoMaxMonthSum = req.getBigDecimal("maxMonthSum", autopaymentAutoMaxMonthSum);
        modeDataMap.set("autopayment.mode.auto.month.sum", String.valueOf(autopaymentAutoMaxMonthSum));
        autopayment.setSum(autopaymentAutoMaxDaySum);
        autopayment.setMode(AutopaymentMode.AUTO);
    }

    /**
     * Reads the contract kept in the session under "contract_current"; without one, the title is
     * an empty string.
     */
    protected String getContractTitle() {
        return Optional.ofNullable((Contract) (context.getRequest().getSession().
                getAttribute("contract_current"))).map(a->a.getTitle()).orElse("");
    }

    protected Contract getContract(final int contractId) throws BGException {
        return ContractDao.getContract(con, contractId);
    }

    /**
     * Returns the session contract as stored, which may be null; unlike getContract(int) it does
     * not query the database.
     */
    protected Contract getContract(){
        return ((Contract)context.getRequest().getSession().getAttribute("contract_current"));
    }


    /**
     * Checks the field contractId, not a parameter, against the given moduleId, which shadows the
     * field. The caller's message is shown when the module is not attached.
     */
    protected void checkModuleOnContract(int moduleId, String message) throws SQLException, BGMessageException {
         if (!new ContractModuleDao(con).getContractModuleSet(contractId).contains(moduleId)){
            throw new BGMessageException(message);
         }
    }
    
    /**
     * Validation runs in order: non-empty password, card exists, PIN matches, now is within the
     * validity dates, status allowed, and the contract accepts the card's service. Each failure
     * throws BGMessageException with a short code for the page. Returns "ok" even when activated
     * reports false, in which case no payment is written.
     */
    protected String activateCard(String login, String pswd, int contractId, int userId) throws Exception {

        if (Utils.isEmptyString(pswd)) {
            throw new BGMessageException("Введите пароль!", "input_password");
        }

        CardDao cardManager = new CardDao(con, moduleId);

        Card card = cardManager.findCard(login);
        if (card == null) {
            throw new BGMessageException("Карты с НОМЕРОМ " + login + " не существует!", "not_found");
        }
        String pin_code = card.getCardPinCode();
        Date dateBegin = card.getDateBegin();
        Date dateEnd = card.getDateEnd();
        int status = card.getStatus();
        // The password is accepted either when its digest in the cp1251 encoding matches the
        // stored PIN or when it equals the stored PIN as is.
        boolean is_pasw_valid = Utils.getDigest(pswd, "cp1251").equals(pin_code) || pswd.equals(pin_code);

        if (!is_pasw_valid) {
            throw new BGMessageException("Неверно введен пароль!", "pswd_error");

        }

        // если дата начала действия карты позже даты активации или
        // дата конца меньше даты активации                       
        Date now = new Date();
        // after and before are strict, so a card is still usable at the exact instants of
        // dateBegin and dateEnd.
        if (dateBegin.after(now) || dateEnd.before(now)) {
            throw new BGMessageException("Истек или не наступил период использования карты!", "expired");

        }
        // заблокированные и уже активированные карты отклоняются
        switch (status) {
            // Statuses 0, 2 and 3 are rejected; any other status value goes on to activation.
            case 0:
                throw new BGMessageException("Карта заблокирована!", "locked");

            case 2:
                throw new BGMessageException("Карта активирована для логина!", "used");

            case 3:
                throw new BGMessageException("Карта активирована для баланса!", "used");
        }

        ContractManager contractManager = new ContractManager(con);
        if (!contractManager.checkContractService(contractId, card.getServicePayId(), new Date())) {
            throw new BGMessageException("Данный контракт не может быть пополнен этой картой!", "not_this_contract");
        }

        card.setContractId(contractId);

        // The card is marked with status 3, which a later attempt on the same card rejects at case
        // 3. The payment is recorded only when this call returns true.
        if (cardManager.activated(card, 3)) {

            Payment payment = new Payment().
                    setContractId(contractId).
                    setTypeId(card.getPaymentType()).
                    setUserId(userId).
                    setSum(new BigDecimal(card.getSumma())).
                    setComment("N " + card.getId()).
                    setDate(new Date());

            new PaymentDao(con).update(payment);

            Contract contract = ContractDao.getContract(con, contractId);
            // The commit makes the card state and payment durable before the balance is
            // recalculated. Both events are queued through publishAfterCommit rather than sent at
            // once.
            con.commit();
            try (BalanceUtils bu = new BalanceUtils(con)) {
                bu.updateBalance(payment.getDate(), contract);
            }
            context.publishAfterCommit(new PaymentEvent(userId, payment));
            context.publishAfterCommit(new ContractBalanceChangedEvent(contract.getId(), 3, payment.getSum()));
        }
        return "ok";
    }

}
