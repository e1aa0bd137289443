/*
 * Web service endpoint for contract credit limits: searching the limit change log, auto-limit
 * tasks and payoff history, setting or temporarily raising a limit, user-requested lowering, and
 * the limit mode. Changes first send a ChangeContractLimitEvent through EventProcessor; a
 * non-blank message from it aborts with that message, and a processed event skips the change.
 * Otherwise LimitManager writes the change and SystemLimitChangedEvent and LimitChangedEvent are
 * published after the commit. Some methods run their work inside tryCall or tryReturn, others call
 * the managers directly.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.service;

import seltevo.billing.server.contract.bean.LimitChangeTask;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitMovementDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitMovement;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.ContractLimitLogManager;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ChangeContractLimitEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractLimitUserLow;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.TryServerCall;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService")
public class ContractLimitServiceImpl extends AbstractService implements ContractLimitService {

    @Override
    public SearchResult<ContractLimitLog> searchContractLimitLogList(final int contractId, final Period period, final String[] sort, final Page page) throws BGException {
        return tryReturn(() -> {
            try {
                // The SearchResult built from the three arguments is filled in place by the log
                // manager and returned as is.
                final SearchResult<ContractLimitLog> searchResult = new SearchResult<>(period, page, sort);
                new ContractLimitLogManager(getConnection()).searchContractLimitLog(searchResult, contractId);
                return searchResult;
            } catch (Throwable e) {
                // Any failure leaves the lambda unchanged through rethrow, so checked exceptions
                // such as SQLException need no declaration here.
                throw rethrow(e);
            }
        });
    }

    @Override
    public SearchResult<ContractLimitAvto> searchContractLimitAvtoList(final int contractId, final String status, final String[] sort, final Page page) throws BGException {
        // No period applies here; status is passed on to LimitManager as the filter for the
        // auto-limit tasks.
        final SearchResult<ContractLimitAvto> searchResult = new SearchResult<>(page, sort);
        new LimitManager(getConnection()).searchContractLimitAvto(searchResult, contractId, status);
        return searchResult;
    }

    @Override
    public void updateContractLimitPeriodGroupOperation(final String contractIds, final BigDecimal limit, final int period) throws BGException {
        if (period > 0) {
            for (final String contractId : contractIds.split(",")) {
                updateContractLimitPeriod(Integer.parseInt(contractId.trim()), limit, period, "");
            }
        } else if (period == 0) {
            for (final String contractId : contractIds.split(",")) {
                updateContractLimit(Integer.parseInt(contractId.trim()), limit, "");
            }
        }
    }

    @Override
    public void updateContractLimitPeriod(final int contractId, final BigDecimal limit, final int period, final String comment) throws BGException {

        // Raises the limit by the delta limit: the new limit is the current one plus limit, so a
        // current limit of -100 and a limit of 50 give -50. A LimitChangeTask with the same delta,
        // status ON and a date period days ahead is then stored after the new limit is written.
        TryServerCall tc = () -> {
            LimitManager limitManager = new LimitManager(getConnection());
            Contract contract = getContract(contractId);
            // A contract that getContract does not find is skipped without error.
            if (contract != null) {
                ChangeContractLimitEvent event = new ChangeContractLimitEvent(contract.getId(), userId);
                event = EventProcessor.getInstance().request(event);

                if (Utils.notBlankString(event.getMessage())) {
                    throw new BGMessageException(event.getMessage());
                }

                if (!event.isProcessed()) {
                    BigDecimal currentLimit = contract.getBalanceLimit();

                    BigDecimal newLimit = currentLimit.add(limit);

                    limitManager.updateContractLimit(userId, newLimit, contractId, comment, period);

                    context.publishAfterCommit(new SystemLimitChangedEvent(contractId, newLimit));
                    context.publishAfterCommit(new LimitChangedEvent(contractId, newLimit));

                    // Today plus period calendar days; period 5 on the 28th of a 30-day month
                    // dates the task the 3rd of the next month, and period 0 dates it today.
                    Calendar dt = new GregorianCalendar();
                    dt.add(Calendar.DAY_OF_YEAR, period);

                    final LimitChangeTask task = new LimitChangeTask()
                            .setContractId(contractId)
                            .setDate(dt.getTime())
                            .setUserId(userId)
                            .setDeltaSum(limit)
                            .setStatus(ContractLimitAvtoStatus.ON);
                    limitManager.addMoveTask(task);
                }
            }
        };

        // Parameters are checked before any work: contract ids start at 1 and a negative period is
        // refused with a message naming both values.
        if (contractId >= 1 && period >= 0) {
            tryCall(tc);
        } else {
            throw new BGMessageException("Ошибка в параметрах cid=" + contractId + "; period=" + period);
        }
    }

    /**
     * Lowers the limit by amount for days days. The event is sent with user -1 rather than the
     * caller, and the lowering happens only for a positive amount, positive days, balance mode 1
     * and parameters that apply to the contract; otherwise the call returns without error or
     * change.
     */
    @Override
    public void contractLimitMove(final int contractId, final BigDecimal amount, final int days) throws BGException {
        final LimitManager lm = new LimitManager(getConnection());
        final ContractLimitManager clm = new ContractLimitManager(getConnection());

        Contract contract = getContract(contractId);
        ChangeContractLimitEvent event = new ChangeContractLimitEvent(contract.getId(), -1);
        event = EventProcessor.getInstance().request(event);

        if (Utils.notBlankString(event.getMessage())) {
            throw new BGMessageException(event.getMessage());
        }

        if (!event.isProcessed()) {
            ContractLimitParameters clp = clm.getContractLimitParameters(getSetup(), contract);

            if (clp != null && amount.compareTo(BigDecimal.ZERO) > 0 && days > 0 && contract.getBalanceMode() == 1) {
                // Both bounds are inclusive: with bounds of 10 and 100, amounts 10 and 100 pass
                // while 9.99 is refused.
                if (amount.compareTo(clp.getMinSumm()) < 0 || amount.compareTo(clp.getMaxSumm()) > 0) {
                    throw new BGMessageException("Сумма должна быть в пределах от " + Utils.formatBigDecimalSumm(clp.getMinSumm()) + " до " + Utils.formatBigDecimalSumm(clp.getMaxSumm()));
                }

                if (days < clp.getMinDays() || days > clp.getMaxDays()) {
                    throw new BGMessageException("Количество дней должно быть в пределах от " + clp.getMinDays() + " до " + clp.getMaxDays());
                }

                // The lowered limit must not fall below minLimit: a limit of -50 lowered by 60
                // gives -110, which a minLimit of -100 refuses.
                if (contract.getBalanceLimit().subtract(amount).compareTo(clp.getMinLimit()) < 0) {
                    throw new BGMessageException("Понижение лимита ниже " + Utils.formatBigDecimalSumm(clp.getMinLimit()) + " невозможно.");
                }

                lm.lowLimit(contractId, amount, days);

                // The contract is read again so the published events carry the limit as lowLimit
                // left it.
                contract = getContract(contractId);

                // Publishing only after commit keeps listeners from seeing a lowering that is
                // later rolled back.
                context.publishAfterCommit(new ContractLimitUserLow(userId, contractId, amount, days));

                context.publishAfterCommit(new SystemLimitChangedEvent(contractId, contract.getBalanceLimit()));
                context.publishAfterCommit(new LimitChangedEvent(contractId, contract.getBalanceLimit()));
            }
        }
    }

    @Override
    public List<ContractLimitMovement> contractLimitMovementList(int contractId, Date dateFrom, Date dateTo) throws BGException {
        return tryReturn(() -> {
            try {
                return new ContractLimitMovementDao(getConnection()).list(contractId, dateFrom, dateTo);
            } catch (Throwable e) {
                throw rethrow(e);
            }
        });
    }

    @Override
    public ContractLimitParameters contractLimitParametersGet(int contractId) throws BGException {
        return new ContractLimitManager(getConnection()).getContractLimitParameters(getSetup(), getContract(contractId));
    }

    /**
     * Returns null for an unknown contract, whereas getCurrentContractLimit returns zero in that
     * case.
     */
    @Override
    public BigDecimal contractLimitGet(final int contractId) throws BGException {
        return Optional.ofNullable(getContract(contractId)).map(Contract::getBalanceLimit).orElse(null);
    }

    @Override
    public void cancelLimitChangeTask(final int contractId, final List<Integer> taskIds) throws BGException {
        tryCall(() -> new LimitManager(getConnection()).cancelMoveTask(contractId, taskIds));
    }

    /**
     * Устанавливает новый лимит и удаляет все задачи на изменение его.
     *
     * @param contractId - идентификатор договора.
     * @param limit      - новый лимит.
     * @param comment    - комментарий к изменению лимита.
     */
    @Override
    public void updateContractLimit(final int contractId, final BigDecimal limit, final String comment) throws BGException {

        TryServerCall tc = () -> {
            ChangeContractLimitEvent event = new ChangeContractLimitEvent(contractId, userId);
            event = EventProcessor.getInstance().request(event);

            if (Utils.notBlankString(event.getMessage())) {
                throw new BGMessageException(event.getMessage());
            }

            if (!event.isProcessed()) {
                final LimitManager limitManager = new LimitManager(getConnection());
                // Each task is deleted with its own contract and user ids before the new value is
                // written, so the tasks are gone by the time the limit is set.
                final List<LimitChangeTask> taskList = limitManager.getContractMoveTasks(contractId);

                for (final LimitChangeTask task : taskList) {
                    limitManager.deleteMoveTaskAndLog(task.getId(), task.getContractId(), task.getUserId());
                }

                // Period 0 is passed to the manager, unlike updateContractLimitPeriod, which
                // passes its period.
                limitManager.updateContractLimit(userId, limit, contractId, comment, 0 /*period*/);

                context.publishAfterCommit(new SystemLimitChangedEvent(contractId, limit));
                context.publishAfterCommit(new LimitChangedEvent(contractId, limit));
            }
        };

        tryCall(tc);
    }

    /**
     * Возвращает количество отложенных заданий на установку лимита договора
     * и признак запрета изменения лимита.
     *
     * @param contractId - идентификатор договора.
     * @param amount     - количество отложенных заданий на установку лимита.
     * @return значение параметра <code>reject.limit.update</code>.
     * @throws BGException
     */
    @Override
    public boolean checkContractLimitUpdate(int contractId, Holder<Integer> amount) throws BGException {
        return tryReturn(() -> {
            try {
                final LimitManager limitManager = new LimitManager(getConnection());
                // The holder works as an out parameter: it receives the pending task count while
                // the return value carries the reject.limit.update setting, false when unset.
                amount.value = limitManager.getContractMoveTasks(contractId).size();
                return getSetup().getBoolean("reject.limit.update", false);
            } catch (Throwable e) {
                throw rethrow(e);
            }
        });
    }

    @Override
    public BigDecimal getCurrentContractLimit(int contractId) throws BGException {
        return Optional.ofNullable(getContract(contractId)).map(Contract::getBalanceLimit).orElse(BigDecimal.ZERO);
    }

    @Override
    public SearchResult<ContractSubPanelLog> searchContractLimitLog(int contractId, Page page, Period period, String[] sort) throws BGException {
        final SearchResult<ContractSubPanelLog> searchResult = new SearchResult<>(page);
        final List<ContractSubPanelLog> list = searchResult.getList();

        // The bounds of the period are passed on as calendars; a null period passes null dates to
        // the conversion.
        final Calendar date1 = TimeUtils.convertDateToCalendar(period != null ? period.getDateFrom() : null);
        final Calendar date2 = TimeUtils.convertDateToCalendar(period != null ? period.getDateTo() : null);

        final LimitManager lm = new LimitManager(getConnection());
        // Each payoff move of the contract in the period becomes one log entry; page goes into the
        // result but the list is built from every move returned.
        for (final LimitManager.UserLimitMove userLimitMove : lm.getUserLimitMove(contractId, date1, date2)) {
            final ContractSubPanelLog log = new ContractSubPanelLog();
            log.setContractId(contractId);
            log.setDate1(userLimitMove.getDate1().getTime());
            log.setDate2(userLimitMove.getDate2().getTime());
            log.setSum(new BigDecimal(userLimitMove.getSumm()));
            // The three payoff states have their own labels; any other code is shown as overdue.
            switch (userLimitMove.getStatus()) {
                case ContractLimitManager.VPAY_NOT_PAYOFFED:
                    log.setStatus("не погашено");
                    break;
                case ContractLimitManager.VPAY_PARTIAL_PAYOFFED:
                    log.setStatus("частично погашено");
                    break;
                case ContractLimitManager.VPAY_PAYOFFED:
                    log.setStatus("погашено");
                    break;
                default:
                    log.setStatus("просрочено");
            }
            list.add(log);
        }

        return searchResult;
    }

    @Override
    public SearchResult<ContractSubPanelManage> searchContractLimitManage(int contractId, Page page, String[] sort) throws BGException {
        final SearchResult<ContractSubPanelManage> searchResult = new SearchResult<ContractSubPanelManage>(page);
        searchResult.setList(new LimitManager(getConnection()).getContractManage(searchResult, contractId));

        return searchResult;
    }

    /**
     * The mode is written only when it differs from the stored one, so repeating the current mode
     * makes no call to setLimitManageMode.
     */
    @Override
    public void setContractLimitMode(int contractId, int mode) throws BGException {
        final LimitManager limitManager = new LimitManager(getConnection());
        final int currentMode = limitManager.getLimitMode(contractId);
        if (currentMode != mode) {
            new LimitManager(getConnection()).setLimitManageMode(userId, contractId, mode);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not,
        // propagates unchanged; the RuntimeException return type only lets callers write throw
        // rethrow(e) where a value or statement end is needed.
        throw (T) thrown;
    }
}
