/*
 * Holds the state of one tariff calculation for a contract in a module: its identifiers, the
 * moment being rated, the service costs gathered so far, tariff options and variables, and
 * accumulated error and history text. Callers configure it through chained setters that return
 * this, and must set the time before anything reads it. Tariff tree nodes then read the request
 * and add service costs keyed by service id. Active product spec ids and the tariff option map are
 * cached against the millisecond value they were built for, and are rebuilt only when that value
 * changes. Per-class id sets let nodes mark what they already accepted, and push and pop let a
 * nested pass use fresh sets and then restore the outer ones.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffVarRuntimeMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;

/**
 * Subclasses fix S, the service cost type that is collected in serviceCostMap and read back by
 * serviceId.
 */
public abstract class AbstractTariffRequest<S extends ServiceCost> {

    protected ConnectionSet connectionSet;

    public final int moduleId;
    public final long sessionId;
    public final List<Integer> contractLabelIds;

    private final int contractId;
    private final int domainId;

    private byte faceType = 0;
    private int objectId = 0;
    private List<ContractTariffVar> contractTariffVars = Collections.emptyList();

    /**
     * Service costs grouped by service id; one service id can hold several entries, kept in the
     * order addServiceCost added them.
     */
    protected Map<Integer, List<S>> serviceCostMap = new HashMap<>(8);

    public S serviceCost = null;

    private int accountingMonthDays;
    private Calendar time;
    private int timeRangeId;
    private boolean accepted;

    private boolean infoEnable = true;
    private StringBuilder errors = null;
    private StringBuilder info = null;

    protected ProductPeriodRuntimeList contractProductPeriodRuntimeList;
    protected ProductPeriodRuntimeList productPeriodRuntimeList;
    public final int accountingPeriodId;
    public final long accountingPeriodMillisFrom;
    public final long accountingPeriodMillisTo;

    public final ContractStatusList suspendedPeriodList;
    private ContractTariffOptionList contractTariffOptions;

    /**
     * Last result of getTariffOptionMap, valid only for currentTariffOptionMapMillis; a call with
     * a different millis rebuilds it.
     */
    private Map<Integer, ContractTariffOptionList.OptionItem> currentTariffOptionMap = null;
    private long currentTariffOptionMapMillis;

    /**
     * @deprecated use {@link #getTariffOptionMap}
     */
    @Deprecated
    public Map<Integer, ContractTariffOptionList.OptionItem> tariffOptionMap = null;

    private TariffModuleTreeSet.Entry tariffTreeSetEntry;

    // cache

    private long activeProductIdsMillis;
    /**
     * Cached union of active product spec ids from both period lists, valid only for the millis
     * stored in activeProductIdsMillis.
     */
    private Set<Integer> activeProductIds;

    /**
     * Наборы по классам узлов, используются для избежания рекурсивных вызовов.
     */
    private Map<Class<?>, Set<Long>> acceptedSetMap;

    /**
     * Short form with no session, product periods, accounting period or suspended periods; those
     * final fields get 0 or null.
     */
    public AbstractTariffRequest(final int domainId, final int moduleId, final int contractId, final List<Integer> contractLabelIds) {
        this(domainId, moduleId, contractId, contractLabelIds, 0, null, 0, 0, 0, null);
    }

    public AbstractTariffRequest(final int domainId, final int moduleId, final int contractId, final List<Integer> contractLabelIds,
            final long sessionId, final ProductPeriodRuntimeList productPeriodRuntimeList) {
        this(domainId, moduleId, contractId, contractLabelIds, sessionId, productPeriodRuntimeList, 0, 0, 0, null);
    }

    /**
     * Only the final identifiers and period data are set here; time, connection set, options and
     * the tariff entry arrive later through setters.
     */
    public AbstractTariffRequest(final int domainId, final int moduleId, final int contractId,
            final List<Integer> contractLabelIds, final long sessionId, final ProductPeriodRuntimeList productPeriodRuntimeList,
            final int accountingPeriodId, final long accountingPeriodMillisFrom, final long accountingPeriodMillisTo,
            final ContractStatusList suspendedPeriodList)
    {
        this.domainId = domainId;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.contractLabelIds = contractLabelIds;
        this.sessionId = sessionId;
        this.productPeriodRuntimeList = productPeriodRuntimeList;
        this.suspendedPeriodList = suspendedPeriodList;
        this.accountingPeriodId = accountingPeriodId;
        this.accountingPeriodMillisFrom = accountingPeriodMillisFrom;
        this.accountingPeriodMillisTo = accountingPeriodMillisTo;
    }

    /**
     * Uses domain 0 and a new empty list, so contractLabelIds is not null when this constructor is
     * used.
     */
    public AbstractTariffRequest(final int moduleId, final int contractId, final long sessionId) {
        this(/* domainId */0, moduleId, contractId, new ArrayList<>(), sessionId, null, 0, 0, 0, null);
    }

    /**
     * Очистка всех накопленных множеств.
     */
    public final void acceptedSetClear() {
        // Sets are emptied in place rather than the map being dropped, so sets already handed out
        // by getAcceptedSet stay shared and become empty.
        if (acceptedSetMap != null) {
            for (Set<Long> set : acceptedSetMap.values()) {
                set.clear();
            }
        }
    }

    /**
     * Restores the map returned by acceptedSetPush; if that was null, the next getAcceptedSet
     * starts a fresh map.
     */
    public final void acceptedSetPop(final Map<Class<?>, Set<Long>> pushed) {
        acceptedSetMap = pushed;
    }

    /**
     * Call this before a nested evaluation and pass its result to acceptedSetPop afterwards; sets
     * filled in between are discarded on pop.
     */
    public final Map<Class<?>, Set<Long>> acceptedSetPush() {
        final Map<Class<?>, Set<Long>> result = acceptedSetMap;
        // текущие наборы откладываются, далее накапливаются новые
        acceptedSetMap = null;
        return result;
    }

    public void addError(String error) {
        if (errors == null) {
            errors = new StringBuilder();
        }
        // Every error is followed by "; ", and getErrors strips the final separator, so adding "a"
        // and then "b" reads back as "a; b".
        errors.append(error).append("; ");
    }

    public void addInfo(String info) {
        if (this.info == null) {
            this.info = new StringBuilder();
        }
        // Each entry ends with a newline; getInfo removes only the last one when toString prints
        // the history.
        this.info.append(info).append("\n");
    }

    public void addServiceCost(final S serviceCost) {
        // Works through getServiceCost and setServiceCost, so a subclass overriding them decides
        // where costs land; the first cost for a service creates its list.
        List<S> serviceCostList = getServiceCost().get(serviceCost.serviceId);
        if (serviceCostList == null) {
            serviceCostList = new ArrayList<>();
            setServiceCost(serviceCost.serviceId, serviceCostList);
        }
        serviceCostList.add(serviceCost);
    }

    /**
     * Получить множество, в которое будут накапливаться какие-либо результаты для узла(объекта) определённого класса, метод можно применять для избежания рекурсивных вызовов.
     * @param clazz класс узла
     * @return множество для указанного класса
     */
    public final Set<Long> getAcceptedSet(final Class<?> clazz) {
        if (this.acceptedSetMap == null) {
            this.acceptedSetMap = new HashMap<>(8);
        }

        final Map<Class<?>, Set<Long>> acceptedSetMap = this.acceptedSetMap;
        // A set is created on the first request for a class, and the same instance is returned
        // afterwards, so callers add ids to it directly.
        Set<Long> acceptedSet = acceptedSetMap.get(clazz);
        if (acceptedSet == null) {
            acceptedSetMap.put(clazz, acceptedSet = new HashSet<>(8));
        }
        return acceptedSet;
    }

    public int getAccountingMonthDays() {
        return accountingMonthDays;
    }

    /**
     * Возвращает набор активных продуктов на текущий момент.
     */
    private Set<Integer> getActiveProductSpecIds() {
        // Requires setTime to have been called; the request time is the cache key, so repeated
        // calls at one moment reuse the same set.
        final long time = getTime().getTimeInMillis();
        if (activeProductIdsMillis != time) {
            final Set<Integer> result = new HashSet<>();

            if (contractProductPeriodRuntimeList != null) {
                contractProductPeriodRuntimeList.activeProductSpecIds(time, result, null);
            }

            if (productPeriodRuntimeList != null) {
                productPeriodRuntimeList.activeProductSpecIds(time, result, null);
            }

            // An empty result becomes the immutable empty set, so adding to it throws
            // UnsupportedOperationException, while a non-empty result is a HashSet.
            if (result.size() > 0) {
                activeProductIds = result;
            } else {
                activeProductIds = Collections.emptySet();
            }

            activeProductIdsMillis = time;
        }

        return activeProductIds;
    }

    public Set<Integer> getActiveProductSpecIds(final long millis, final Predicate<ProductPeriodRuntimeList.ProductPeriodItem> predicate) {
        // With a null predicate, the cached set for the request time is returned and millis is not
        // used; otherwise a new set is built from both lists on every call.
        if (predicate == null) {
            return getActiveProductSpecIds();
        }

        final Set<Integer> result = new HashSet<>();

        if (contractProductPeriodRuntimeList != null) {
            contractProductPeriodRuntimeList.activeProductSpecIds(millis, result, predicate);
        }

        if (productPeriodRuntimeList != null) {
            productPeriodRuntimeList.activeProductSpecIds(millis, result, predicate);
        }

        return result;
    }

    public Connection getConnection() {
        // Requires setConnectionSet to have been called first.
        return connectionSet.getConnection();
    }

    public ConnectionSet getConnectionSet() {
        return connectionSet;
    }

    public int getContractId() {
        return contractId;
    }

    public ContractTariffOptionList getContractTariffOptions() {
        return this.contractTariffOptions;
    }

    public List<ContractTariffVar> getContractTariffVars() {
        return contractTariffVars;
    }

    /**
     * Получение значения переменной тарифа по ее id
     * @param tariffVarId id настраиваемой переменной
     * @return значение переменной договора или значение по умолчанию
     */
    public String getContractTariffVarValue(int tariffVarId) {
        ContractTariffVar contractTariffVar = null;
        if (contractTariffVars != null) {
            // Only the first entry with a matching id is used; if its value is null, the default
            // applies even when a later entry has the same id.
            contractTariffVar = contractTariffVars.stream()
                    .filter(item -> item.getTariffVar().getId() == tariffVarId)
                    .findFirst().orElse(null);
        }

        if (contractTariffVar != null && contractTariffVar.getValue() != null) {
            return contractTariffVar.getValue();
        }

        // Falls back to the variable's default valid on the request date, or null when no variable
        // with that id is known then; getLocalTime needs the time to be set.
        return TariffVarRuntimeMap.getInstance()
                .opt(tariffVarId, getLocalTime())
                .map(tariffVar -> tariffVar.getDefaultValue())
                .orElse(null);
    }

    public int getDomainId() {
        return domainId;
    }

    public String getErrors() {
        if (errors != null && errors.length() > 0) {
            // Cuts the trailing "; " left by addError; with no errors this returns an empty
            // string.
            return errors.substring(0, errors.length() - 2);
        } else {
            return "";
        }
    }

    public byte getFaceType() {
        return faceType;
    }

    private CharSequence getInfo() {
        if (info != null && info.length() > 0) {
            return info.subSequence(0, info.length() - 1);
        } else {
            return "";
        }
    }

    public LocalDate getLocalTime() {
        // Throws NullPointerException if setTime has not been called yet.
        return TimeUtils.convertDateToLocalDate(time.getTime());
    }

    public int getObjectId() {
        return objectId;
    }

    /**
     * Получение карты с множеством услуг
     * Ключ: serviceId
     */
    public Map<Integer, List<S>> getServiceCost() {
        return serviceCostMap;
    }

    /**
     * Получение множества всех услуг
     */
    public Collection<S> getServiceCostList() {
        // Builds a new flat collection on each call; adding to it leaves serviceCostMap unchanged,
        // though the elements are the same objects.
        Collection<S> result = new ArrayList<S>();
        for (List<S> me: serviceCostMap.values()) {
            result.addAll(me);
        }
        return result;
    }

    public Map<Integer, ContractTariffOptionList.OptionItem> getTariffOptionMap() {
        // Uses the request time as the cache key.
        return getTariffOptionMap(time.getTimeInMillis());
    }

    public Map<Integer, ContractTariffOptionList.OptionItem> getTariffOptionMap(final long millis) {
        if (currentTariffOptionMapMillis != millis) {
            if (contractTariffOptions != null) {
                // Options are queried for the single instant millis..millis; a null or empty
                // result becomes the immutable empty map.
                Map<Integer, ContractTariffOptionList.OptionItem> result = contractTariffOptions.map(millis, millis);
                if (result != null && result.size() > 0) {
                    currentTariffOptionMap = result;
                } else {
                    currentTariffOptionMap = Collections.emptyMap();
                }
            } else {
                currentTariffOptionMap = Collections.emptyMap();
            }
            currentTariffOptionMapMillis = millis;
        }
        return currentTariffOptionMap;
    }

    public TariffModuleTreeSet.Entry getTariffTreeSetEntry() {
        return tariffTreeSetEntry;
    }

    public Calendar getTime() {
        return time;
    }

    public int getTimeRangeId() {
        return timeRangeId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isInfoEnabled() {
        return infoEnable;
    }

    public AbstractTariffRequest<S> setAccepted(boolean accepted) {
        this.accepted = accepted;
        return this;
    }

    public AbstractTariffRequest<S> setAccountingMonthDays(int accountingMonthDays) {
        this.accountingMonthDays = accountingMonthDays;
        return this;
    }

    public AbstractTariffRequest<S> setConnectionSet(ConnectionSet connectionSet) {
        this.connectionSet = connectionSet;
        return this;
    }

    public AbstractTariffRequest<S> setContractTariffOptions(ContractTariffOptionList contractTariffOptions) {
        this.contractTariffOptions = contractTariffOptions;
        return this;
    }

    public AbstractTariffRequest<S> setContractTariffVars(List<ContractTariffVar> contractTariffVars) {
        this.contractTariffVars = contractTariffVars;
        return this;
    }

    public AbstractTariffRequest<S> setFaceType(byte faceType) {
        this.faceType = faceType;
        return this;
    }

    public AbstractTariffRequest<S> setInfoEnable(boolean value) {
        infoEnable = value;
        return this;
    }

    public AbstractTariffRequest<S> setServiceCost(Integer serviceId, List<S> serviceCostList) {
        serviceCostMap.put(serviceId, serviceCostList);
        return this;
    }

    public AbstractTariffRequest<S> setTariffTreeSetEntry(TariffModuleTreeSet.Entry tariffTreeSetEntry) throws SQLException {
        this.tariffTreeSetEntry = tariffTreeSetEntry;
        // Variables are reloaded from the database only when a connection set is already present
        // and the entry is non-null, and they replace whatever setContractTariffVars stored, so
        // set the connection set first.
        if (connectionSet != null && tariffTreeSetEntry != null) {
            ContractTariffDao contractTariffDao = new ContractTariffDao(connectionSet.getConnection());
            this.contractTariffVars = contractTariffDao.getContractTariffVars(tariffTreeSetEntry.getContractTariffId());
        }
        return this;
    }

    public AbstractTariffRequest<S> setTime(Calendar time) {
        this.time = time;
        return this;
    }

    public AbstractTariffRequest<S> setTimeRangeId(int timeRangeId) {
        this.timeRangeId = timeRangeId;
        return this;
    }

    /**
     * Приведение к нужному типу реализации
     * @param <T> тип реализации
     * @param clazz класс реализации
     * @return этот запрос, приведённый к типу
     */
    @SuppressWarnings("unchecked")
    public <T> T to(Class<T> clazz) {
        // The cast is unchecked and erased, so a wrong class fails only with ClassCastException
        // where the caller uses the result.
        return (T) this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The params text already ends with a newline, so HIST starts on its own line.
        sb.append("PARAMS: ").append(toStringRequestParams());
        sb.append("HIST: ").append(getInfo());
        return sb.toString();
    }

    protected CharSequence toStringRequestParams() {
        StringBuilder result = new StringBuilder(200).append("moduleId: ").append(moduleId).append("; contractId: ").append(contractId)
                .append("\n");
        // Appends one line per service cost after the module and contract line.
        for (List<S> me: serviceCostMap.values()) {
            for (S serviceCost: me) {
                result.append(serviceCost.toString()).append("\n");
            }
        }
        return result.toString();
    }

}
