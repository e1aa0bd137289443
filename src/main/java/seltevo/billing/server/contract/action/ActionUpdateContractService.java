/*
 * Saves one service period of a contract, where id 0 means a new entry. The period is validated
 * first and, when closed-period checking is enabled, compared against the closed date. After the
 * save, a service-update event and a contract-services-changed event are scheduled for delivery
 * after the commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ServiceUpdateEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

/**
 * Редактирование Услуги договора
 * [in] id - id (0 - добавляется на сервере)
 * [in] cid - id договора
 * [in] sid - id услуги
 * [in] date1 - дата начала
 * [in] date2 - дата окончания              <br>
 * [in] comment - комментарий      <br>
 */
public class ActionUpdateContractService extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", 0);
        int sid = getIntParameter("sid", -1);
        int contractId = getIntParameter("cid", -1);

        Date dateFrom = getDateParameter("date1", null);
        Date dateTo = getDateParameter("date2", null);

        // The period is checked before the id test, so a bad date range fails even when sid or cid
        // is missing.
        TimeUtils.checkPeriod(dateFrom, dateTo);

        // A non-positive sid or cid ends the action silently, without saving anything.
        if (sid <= 0 || contractId <= 0) {
            return;
        }
        ContractServiceDao manager = new ContractServiceDao(con);

        Calendar closedDate = null;
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractService", mid, userId)) != null) {
            Date oldDate1 = null;
            Date oldDate2 = null;
            // A new entry has no previous dates, so the checker receives null old dates and judges
            // only the new period.
            if (id > 0) {
                ContractService old = manager.getContractServiceById(id);
                oldDate1 = old.getDateFrom();
                oldDate2 = old.getDateTo();
            }
            ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate1, oldDate2, dateFrom, dateTo);
        }

        ContractService contractService = new ContractService()
                .setId(id)
                .setContractId(contractId)
                .setServiceId(sid)
                .setDateFrom(dateFrom)
                .setDateTo(dateTo)
                .setComment(getParameter("comment", ""));

        manager.updateContractService(contractService);

        if (contractService != null) {
            // Publishing after commit means listeners only hear about a change once it is stored.
            context.publishAfterCommit(new ServiceUpdateEvent(userId, contractService));
            context.publishAfterCommit(new ContractServicesChangedEvent(contractId));
        }
    }
}
