/*
 * Serves contract status queries and changes as a web service, reading the status catalogue from a
 * shared cache and stored statuses through a ContractStatusDao. Each status change passes argument
 * checks, then a rule check that can stop it and return its messages, then a closed-period date
 * check, and then a DAO write whose new id goes back in a string map. Customer-initiated changes
 * also apply web rules computed by contractStatusChangeParametersGet: allowed target statuses,
 * allowed start dates, and whether one pending future change may be cancelled. The monitor search
 * needs a balance dump less than a day old, kept in a static field shared by all instances.
 * Per-object status history is merged with contract-level history into one timeline before it is
 * paged.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractStatusChangeParameters;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractStatusLogDao;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.server.ServerStatusUtil;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules;
import ru.seltevo.bgbilling.kernel.contract.status.server.bean.ContractStatusMonitorDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Published as a SOAP endpoint through the jakarta.jws annotation; connections, userId, moduleId
 * and setup come from AbstractService.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService")
public class ContractStatusServiceImpl
	extends AbstractService
	implements ContractStatusService
{
    /**
     * Time of the last balance dump. It is static, so a dump made through any instance serves
     * every contractSearch call until it is a day old; it stays null until createBalanceDump first
     * succeeds.
     */
    protected static Calendar balanceDumpTime;
    /**
     * Holds the DAO last built by getContractStatusDao.
     */
    private ContractStatusDao contractStatusDao;


    @Override
    public List<Status> statusList() throws BGException
    {
        // getStatusList(false) returns this same cached list.
        return StatusCache.getInstance().getStatusList();
    }

    @Override
    public List<BGFutureTask> statusFutureTasks(BGEntityType entityType, int entityId, BGFutureTaskStatus status) throws BGException
    {
        // Lists only CONTRACT_STATUS tasks of this module for the given entity, filtered by task
        // status.
        return tryReturn(()-> new BGFutureTaskDao(getConnection()).list(moduleId, BGFutureTaskType.CONTRACT_STATUS, entityType, entityId, status));
    }

    @Override
    public void statusFutureTaskCancel(int contractId, int id) throws BGException
    {
        // The task is found by type and id alone; contractId takes no part in the lookup.
        tryCall(()-> new BGFutureTaskDao(getConnection()).cancel(BGFutureTaskType.CONTRACT_STATUS, id));
    }

    @Override
    public List<ContractStatus> contractStatusList(int contractId, Date date) throws BGException
    {
        // objectId 0 selects the contract's own statuses rather than those of one of its objects.
        return contractObjectStatusList(contractId, 0, date);
    }

    @Override
    public ContractStatus contractStatusOnDate(int contractId, Date date) throws BGException
    {
        return contractObjectStatusOnDate(contractId, 0, date);
    }

    @Override
    public ContractStatusChangeParameters contractStatusChangeParametersGet(int contractId) throws BGException
    {
        return tryReturn(()-> {
            // Taken once, so every "future" test below compares against the same instant.
            Date curdate = new Date();

            WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();
            Set<Integer> changeableStatusSet = changeRules.getChangeableStatusIds();
            // The current status comes from the runtime map, not from the stored history scanned
            // below.
            int status = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId).getStatus();
            GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent(userId, contractId, status, curdate);
            // Event listeners may supply an explicit list of allowed change dates; a null list
            // means none restricted them.
            dateListEvent = EventProcessor.getInstance().request(dateListEvent);
            List<Date> changeDateList = dateListEvent.getDateList();

            // Earliest permitted change date for leaving the current status under the web rules;
            // it may be null.
            Calendar changeFrom = TimeUtils.convertDateToCalendar(changeRules.getFromStatusChangeDate(status));
            if (changeDateList != null) {
                List<Date> _changeDateList = new ArrayList<>();
                for(Date date : changeDateList) {
                    // Dates are cut to midnight because contractStatusChangeByCustomer matches
                    // dateFrom against this list with List.contains, which needs exact Date
                    // equality.
                    _changeDateList.add(TimeUtils.clear_HOUR_MIN_MIL_SEC(date));
                }
                changeDateList = _changeDateList;
            }

            ContractStatusChangeParameters result = new ContractStatusChangeParameters();
            result.setChangeableStatuses(changeableStatusSet);
            // Three outcomes: a non-empty list sets dateList; an empty list sets neither dateList
            // nor date, so no start date passes the later checks; a null list falls back to the
            // single earliest date from the rules.
            if (changeDateList != null) {
                if (!changeDateList.isEmpty()) {
                    result.setDateList(changeDateList);
                }
            } else {
                result.setDate(changeFrom != null ? changeFrom.getTime() : null);
            }

            boolean hasFutureChange = false;
            boolean hasManyFutureChanges = false;
            boolean canCancel = false;
            // Scans the whole history (null date) for entries starting after today. The first one
            // sets hasFutureChange, and canCancel when its status is changeable; a second stops
            // the scan with hasManyFutureChanges true and canCancel false. Example: a changeable
            // entry from tomorrow plus another from next week gives hasFutureChange true,
            // hasManyFutureChanges true, canCancel false.
            for (ContractStatus contractStatus : getContractStatusDao().list(contractId, null)) {
                if (TimeUtils.dateBefore(curdate, contractStatus.getDateFrom())) {
                    if (hasFutureChange) {
                        canCancel = false;
                        hasManyFutureChanges = true;
                        break;
                    }
                    hasFutureChange = true;
                    if (changeableStatusSet.contains(contractStatus.getStatus())) {
                        canCancel = true;
                    }
                }
            }
            result.setHasFutureChange(hasFutureChange);
            result.setHasManyFutureChanges(hasManyFutureChanges);
            result.setCanCancel(canCancel);

            return result;
        });
    }

    @Override
    public List<ContractStatus> contractObjectStatusList(int contractId, int objectId, Date date) throws BGException
    {
        // Converting to LocalDate drops the time of day before the DAO query.
        return tryReturn(()-> getContractStatusDao().list(contractId, objectId, TimeUtils.convertDateToLocalDate(date)));
    }

    @Override
    public ContractStatus contractObjectStatusOnDate(int contractId, int objectId, Date date) throws BGException
    {
        return tryReturn(()-> getContractStatusDao().getStatus(contractId, objectId, TimeUtils.convertDateToLocalDate(date)));
    }

    /**
     * Applies a customer-side request, which is either a cancellation of a pending change or a
     * regular transition; the parameters from contractStatusChangeParametersGet decide which are
     * allowed. Only open-ended requests, with no dateTo, get past the first check.
     */
    private MapHolder<String, String> contractStatusChangeByCustomer(ContractStatus contractStatus) throws BGException
    {
        return tryReturn(()-> {
            if (contractStatus.getDateTo() != null) {
                throw new BGMessageException("Данный переход запрещён.", "contractStatusChange.forbidden");
            }

            WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();
            Contract contract = getContract(contractStatus.getContractId());
            int currentStatus = contract.getStatus();
            Date curdate = new Date();
            ContractStatusChangeParameters changeParams = contractStatusChangeParametersGet(contractStatus.getContractId());
            // A request from today for the status the contract already has counts as cancellation.
            // It proceeds only when canCancel is set, which means exactly one future entry exists
            // and its status is changeable.
            if (TimeUtils.dateEqual(contractStatus.getDateFrom(), curdate) && currentStatus == contractStatus.getStatus()) {
                // Отмена будущих переходов

                contractStatus.setDateTo(null);

                // Without canCancel, any pending entry yields the blocked message; with none
                // pending, the request would change nothing and is rejected as matching the
                // current status.
                if (!changeParams.isCanCancel()) {
                    if (changeParams.isHasFutureChange()) {
                        throw new BGMessageException("Запланирована установка неперекрываемого статуса.", "contractStatusChangeCancel.blockedByFutureChange");
                    }
                    if (changeParams.isHasManyFutureChanges()) {
                        throw new BGMessageException("Запланирована установка неперекрываемого статуса.", "contractStatusChangeCancel.blockedByFutureChange");
                    }
                    throw new BGMessageException("Текущий статус совпадает со сменяемым.", "contractStatusChangeCancel.notFound");
                }
            } else {
                // Обычный переход между статусами

                if (!changeRules.isStatusChangeAllow(currentStatus, contractStatus.getStatus())) {
                    throw new BGMessageException("Данный переход запрещён.", "contractStatusChange.forbidden");
                }
                if (changeParams.isHasFutureChange()) {
                    throw new BGMessageException("Смена статуса уже присутствует.", "contractStatusChange.hasFutureChange");
                }
                // With a date list, dateFrom must equal one of its midnight-cut dates exactly.
                // Otherwise it must fall on or after the earliest allowed date, and a missing
                // earliest date rejects every request. Example: earliest date 5 May, dateFrom 4
                // May is rejected, 5 or 6 May passes.
                if ((changeParams.getDateList() != null) && (changeParams.getDateList().size() > 0)) {
                    if (!changeParams.getDateList().contains(contractStatus.getDateFrom())) {
                        throw new BGMessageException("Переход с данной даты запрещён.", "contractStatusChange.dateFrom.forbidden");
                    }
                } else {
                    if (changeParams.getDate() == null) {
                        throw new BGMessageException("Переход с данной даты запрещён.", "contractStatusChange.dateFrom.forbidden");
                    }
                    if (!TimeUtils.dateBeforeOrEq(changeParams.getDate(), contractStatus.getDateFrom())) {
                        throw new BGMessageException("Переход с данной даты запрещён.", "contractStatusChange.dateFrom.forbidden");
                    }
                }
            }

            Calendar closedDate = null;
            // The closed-period check runs only when one is configured for "ActionContractStatus";
            // user -1 matches the -1 passed to changeStatus for customer changes.
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatus", 0, -1)) != null) {
                ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, contractStatus.getDateFrom(), contractStatus.getDateTo());
            }

            // Id is reset before the write and read back after it, so the returned statusId is
            // what the bean holds after changeStatus, not any id the caller sent.
            contractStatus.setId(0);

            getContractStatusDao().changeStatus(contractStatus, -1);

            Map<String, String> result = new HashMap<>();
            result.put("statusId", String.valueOf(contractStatus.getId()));
            return new MapHolder<>(result);
        });
    }

    @Override
    public void createBalanceDump() throws BGException
    {
        // Stores the dump time returned by the DAO in the shared static field that contractSearch
        // requires.
        tryCall(()-> balanceDumpTime = new ContractStatusMonitorDao(getConnection()).createBalanceDump());
    }

    @Override
    public SearchResult<MonitorStatusResult> contractSearch(int mode, int statusPeriod, String statusPeriodUnit, Set<Integer> label, Set<Integer> notLabel, String status, String saldoFrom, String saldoTo, String sort,
                                    boolean subContract, Page page, int saldoAccountMonths, BigDecimal saldoAcconuntsMore, Set<Integer> serviceAccountMaxServices, float serviceMaxVal, boolean balanceLimit, boolean balancePrevLimit, int saldoShowMode) throws BGException
    {
        // The dump must exist and be less than one day old as measured by TimeUtils.daysDelta;
        // both checks run before any connection is taken.
        if (balanceDumpTime == null) {
            throw new BGMessageException("Необходимо сделать срез балансов!");
        } else if (TimeUtils.daysDelta(balanceDumpTime, new GregorianCalendar()) >= 1) {
            throw new BGMessageException("Срез балансов устарел, сделайте его повторно");
        }

        if (saldoShowMode < 0) {
            // A negative saldoShowMode means use the default from setup key
            // contract.status.monitor.saldo.show.mode, which itself falls back to 1.
            saldoShowMode = getSetup().getInt("contract.status.monitor.saldo.show.mode", 1);
        }

        // The parameter is reassigned above, so the lambda needs this effectively final copy.
        int localSaldoShowMode = saldoShowMode;
        return tryReturn(()-> {
            ContractStatusMonitorDao dao = new ContractStatusMonitorDao(getConnection());
            SearchResult<MonitorStatusResult> result = dao.contractSearch(localSaldoShowMode, saldoAccountMonths, serviceMaxVal, Utils.toString(serviceAccountMaxServices), status, mode, subContract, balanceLimit, balancePrevLimit, statusPeriod, statusPeriodUnit, label, notLabel, saldoFrom, saldoTo, saldoAcconuntsMore, sort, page);
            // The mode actually used is echoed as a result attribute, so a caller that passed a
            // negative value learns the resolved one.
            result.setAttribute("saldoShowMode", String.valueOf(localSaldoShowMode));

            return result;
        });
    }

    @Override
    public List<Status> getStatusList(boolean onlyManual) throws BGException
    {
        // onlyManual selects the cache's manual-only subset.
        return onlyManual ? StatusCache.getInstance().getManualStatusList() : StatusCache.getInstance().getStatusList();
    }

    @Override
    public MapHolder<String, String> contractStatusChange(final int contractId, final ContractStatus contractStatus, final boolean customer, boolean confirmChecked) throws BGException
    {
        // These checks run outside tryReturn: the status must be zero or more, the bean's
        // contractId must be positive and equal to the contractId argument, dateFrom is required,
        // and a given dateTo may equal dateFrom (a one-day period) but not precede it.
        if (contractStatus == null || contractStatus.getStatus() < 0) {
            throw new BGIllegalArgumentException("contractStatus");
        }
        if (contractStatus.getContractId() <= 0 || contractStatus.getContractId() != contractId) {
            throw new BGIllegalArgumentException("contractId");
        }
        if (contractStatus.getDateFrom() == null) {
            throw new BGMessageException("Не задана дата.", "contractStatusChange.dateFrom");
        }
        if (contractStatus.getDateTo() != null && !TimeUtils.dateBeforeOrEq(contractStatus.getDateFrom(), contractStatus.getDateTo())) {
            throw new BGMessageException("Указан неверный период", "contractStatusChange.wrongPeriod");
        }

        // Read once before the lambda; the same value goes to the rule check, the closed-period
        // check and the DAO write.
        int userId = this.userId;

        return tryReturn(()-> {
            Map<String, String> result = new HashMap<>();

            // When checkStatusChange returns false it has put its response into result, which is
            // returned with no write.
            if (!ServerStatusUtil.checkStatusChange(contractId, userId, contractStatus, confirmChecked, result)) {
                return new MapHolder<>(result);
            }

            // Operator path: a closed-period check under "ActionContractStatusChange" with the
            // real user, then a direct write without the web rules. Customer path: the web rules
            // in contractStatusChangeByCustomer.
            if (!customer) {
                Calendar closedDate = null;
                if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatusChange", 0, userId)) != null) {
                    ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, contractStatus.getDateFrom(), contractStatus.getDateTo());
                }

                contractStatus.setId(0);
                getContractStatusDao().changeStatus(contractStatus, userId);

                result.put("statusId", String.valueOf(contractStatus.getId()));
                return new MapHolder<>(result);
            }

            return contractStatusChangeByCustomer(contractStatus);
        });
    }

    @Override
    public MapHolder<String, String> changeContractStatus(int[] contractIds, int objectId, int statusId, Date dateFrom, Date dateTo, String comment, boolean confirmChecked) throws BGException
    {
        if (contractIds == null || contractIds.length == 0) {
            throw new BGMessageException("Ошибка параметров запроса: contractIds[] == null или пустой");
        }
        if (dateFrom == null) {
            throw new BGMessageException("Ошибка параметров запроса: dateFrom == null");
        }
        // The lower bound depends on the target: for an object (objectId > 0) statusId -1 is
        // accepted, for the contract itself 0 is the minimum. Example: objectId 7 with statusId -1
        // passes; objectId 0 with statusId -1 is rejected.
        if (statusId < (objectId > 0 ? -1 : 0)) {
            throw new BGMessageException("Ошибка параметров запроса: statusId - некорректное значение");
        }
        // An object id belongs to one contract, so a batch of several contracts requires objectId
        // 0.
        if (contractIds.length > 1 && objectId > 0) {
            throw new BGMessageException("Ошибка параметров запроса: contractIds.length > 1 && objectId > 0");
        }
        if (dateTo != null && !TimeUtils.dateBeforeOrEq(dateFrom, dateTo)) {
            throw new BGMessageException("Указан неверный период");
        }

        return tryReturn(()-> {
            Map<String, String> result = new HashMap<>();

            // The rule check, with its early return, applies only to a single-contract request; a
            // batch skips it.
            if (contractIds.length == 1) {
                if (!ServerStatusUtil.checkStatusChange(contractIds[0], objectId, userId, statusId, dateFrom, dateTo, comment, confirmChecked, result)) {
                    return new MapHolder<>(result);
                }
            }

            Calendar closedDate = null;
            // One closed-period check covers the whole batch, since every entry shares dateFrom
            // and dateTo.
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatusChange", 0, userId)) != null) {
                ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, dateFrom, dateTo);
            }

            for (int i = 0; i < contractIds.length; i++) {
                // Each contract gets its own bean with the shared comment, object, status and
                // period.
                ContractStatus contractStatus = new ContractStatus().setComment(comment).setContractId(contractIds[i]).setObjectId(objectId).setDateFrom(dateFrom).setDateTo(dateTo).setStatus(statusId);

                getContractStatusDao().changeStatus(contractStatus, userId);
            }

            // The batch reports only "ok", not the ids of the written entries.
            result.put("status", "ok");
            return new MapHolder<>(result);
        });
    }

    @Override
    public SearchResult<ContractStatusLog> contractStatusLogSearch(int contractId, int objectId, Page page) throws BGException
    {
        return tryReturn(()-> {
            // The result carries the page; the DAO fills its list and count.
            SearchResult<ContractStatusLog> searchResult = new SearchResult<>(page);
            new ContractStatusLogDao(getConnection()).searchContractStatusLog(searchResult, contractId, objectId);
            return searchResult;
        });
    }

    @Override
    public SearchResult<ContractStatus> contractStatusSearch(int contractId, int objectId, Page page) throws BGException
    {
        return tryReturn(()-> {
            SearchResult<ContractStatus> searchResult = new SearchResult<>(page);
            // Contract-level searches are paged by the DAO; object-level searches build the merged
            // timeline in memory and page it here.
            if (objectId == 0) {
                getContractStatusDao().searchContractStatus(searchResult, contractId, objectId);
            } else {
                List<ContractStatus> resultList = new ArrayList<>();
                // The merge itself separates entries by objectId: object entries (> 0) from
                // contract entries (0), with default status 0 for the starting period.
                resultList = buildContractObjectStatusList(getContractStatusDao().list(contractId, objectId, null), contractId, objectId, 0);
                // Reversed, so the last merged period is listed first.
                Collections.reverse(resultList);
                Page.setRecordCount(searchResult.getPage(), resultList.size());
                // Pages are 1-based: with pageSize 10, pageIndex 2 and 25 entries, subList(10, 20)
                // is returned, and Math.min cuts the last page to the list size.
                searchResult.setList(resultList.subList(page.getPageSize() * (page.getPageIndex() - 1), Math.min(page.getPageSize() * page.getPageIndex(), resultList.size())));
            }
            return searchResult;
        });
    }

    private ContractStatus addStatus(int contractId, int objectId, int status, Date date1, Date date2)
    {
        // A new bean with id 0 for a synthetic period; null dates mean an open end.
        return new ContractStatus().setId(0).setContractId(contractId).setObjectId(objectId).setStatus(status).setDateFrom(date1).setDateTo(date2);
    }

    /**
     * Merges object-level and contract-level history into one timeline. The first pass starts from
     * one open period with defaultStatus and, for each object entry, splits every overlapping
     * period into a left remainder ending the day before the entry, the entry itself, and a right
     * remainder starting the day after it. The second pass keeps object entries and replaces each
     * objectId 0 gap by the contract entries clipped to it; a gap that no contract entry overlaps
     * yields nothing, so defaultStatus itself never reaches the result.
     */
    private List<ContractStatus> buildContractObjectStatusList(List<ContractStatus> contractStatusList, int contractId, int objectId, int defaultStatus)
    {
        Objects.requireNonNull(contractStatusList);
        List<ContractStatus> oList = contractStatusList.stream().filter(contractStatus -> contractStatus.getObjectId() > 0).toList();

        List<ContractStatus> periods = Arrays.asList(addStatus(contractId, 0, defaultStatus, null, null));
        for (ContractStatus status : oList) {
            List<ContractStatus> newPeriods = new ArrayList<>();
            for (ContractStatus checkStatus : periods) {
                // Periods are disjoint when one starts after the other ends; a null bound is an
                // open end and never counts as disjoint on that side.
                if ((checkStatus.getDateFrom() != null && status.getDateTo() != null && checkStatus.getDateFrom().after(status.getDateTo())) ||
                    (checkStatus.getDateTo() != null && status.getDateFrom() != null && checkStatus.getDateTo().before(status.getDateFrom()))) {
                    newPeriods.add(checkStatus);
                    continue;
                }
                // Example: an open period and an object entry for 10–20 March give the period up
                // to 9 March, the entry, and a period from 21 March on.
                if (checkStatus.getDateFrom() == null || (status.getDateFrom() != null && checkStatus.getDateFrom().before(status.getDateFrom()))) {
                    LocalDate localDate = TimeUtils.convertDateToLocalDate(status.getDateFrom()).minusDays(1);
                    newPeriods.add(addStatus(contractId, 0, checkStatus.getStatus(), checkStatus.getDateFrom(), TimeUtils.convertLocalDateToDate(localDate)));
                }
                newPeriods.add(status);
                if (status.getDateTo() != null && (checkStatus.getDateTo() == null || checkStatus.getDateTo().after(status.getDateTo()))) {
                    LocalDate localDate = TimeUtils.convertDateToLocalDate(status.getDateTo()).plusDays(1);
                    // The right remainder carries objectId 0, like the left one, so the second pass
                    // fills it from contract-level statuses.
                    newPeriods.add(addStatus(contractId, 0, checkStatus.getStatus(), TimeUtils.convertLocalDateToDate(localDate), checkStatus.getDateTo()));
                }
            }
            periods = newPeriods;
        }

        List<ContractStatus> result = new ArrayList<>();
        // Contract-level entries (objectId 0) are the ones used to fill the gaps.
        List<ContractStatus> cList = contractStatusList.stream().filter(contractStatus -> contractStatus.getObjectId() == 0).toList();
        for (ContractStatus status : periods) {
            if (status.getObjectId() > 0) {
                result.add(status);
            } else {
                for (ContractStatus checkStatus : cList) {
                    if ((checkStatus.getDateFrom() != null && status.getDateTo() != null && checkStatus.getDateFrom().after(status.getDateTo())) ||
                        (checkStatus.getDateTo() != null && status.getDateFrom() != null && checkStatus.getDateTo().before(status.getDateFrom()))) {
                        continue;
                    }
                    // setId puts the source id on each clipped copy, so pieces of one contract
                    // entry share its id. Example: a contract entry open from 1 March against gaps
                    // ending 9 March and starting 21 March gives 1–9 March and 21 March onward,
                    // both with that entry's id.
                    ContractStatus newStatus = checkStatus.clone();
                    newStatus.setId(checkStatus.getId());
                    if (checkStatus.getDateFrom() != null && status.getDateFrom() != null && checkStatus.getDateFrom().before(status.getDateFrom())) {
                        newStatus.setDateFrom(status.getDateFrom());
                    }
                    if (status.getDateTo() != null && (checkStatus.getDateTo() == null || checkStatus.getDateTo().after(status.getDateTo()))) {
                        newStatus.setDateTo(status.getDateTo());
                    }
                    result.add(newStatus);
                }
            }
        }

        return result;
    }

    private ContractStatusDao getContractStatusDao()
    {
        // Builds a ContractStatusDao on getConnection() and stores it in the field.
        return Optional.ofNullable(contractStatusDao).orElse(contractStatusDao = new ContractStatusDao(getConnection()));
    }
}
