/*
 * Changes a contract's start date to the value parameter through ContractDao. When closed-period
 * checking applies to this action, the change is validated against the closed date first.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

/**
 * Редактирует дату начала договора
 * id (int) - id договора
 * value (Date) - новое значение
 */
public class ActionUpdateContractDate1 extends ActionBase {
    @Override
    public void doAction() throws Exception {
        int contractId = getIntParameter("id", -1);
        Date value = getDateParameter("value");

        try (ContractDao contractDao = new ContractDao(con, userId)) {
            Contract contract = contractDao.get(contractId);
            // An id with no matching contract ends here with a message exception, before anything
            // is changed.
            if (contract == null) {
                throw new BGMessageException("Договор не существует!");
            }

            Calendar closedDate = null;
            // The check runs only when a closed date is returned, and the checker receives both
            // the old and the new start date.
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate1", mid, userId)) != null) {
                Date olddate1 = contract.getDateFrom();
                ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, value);
            }

            // The DAO closes with the try block, so the update must happen inside it.
            contract.setDateFrom(value);

            contractDao.update(contract);
        }
    }
}
