/*
 * Detaches a contract from its super contract through ContractDao. It then queues modification
 * events for both the contract and its former parent, to be published after commit. Ids of zero or
 * below are rejected up front.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.common.Utils;

public class ActionFreeContract extends ActionBase {
    @Override
    public void doAction() throws Exception {
        if (getContractId() <= 0) {
            throw new BGIllegalArgumentException();
        }

        try (ContractDao contractDao = new ContractDao(con, userId)) {

            // получение информации до освобождения договора
            Contract contract = contractDao.get(getContractId());

            // The contract was read before this call, so its former super id is still available
            // for the second event.
            String error = contractDao.freeContract(getContractId());
            // A non-blank error string aborts with BGException before any event is queued.
            if (Utils.notBlankString(error))
                throw new BGException(error);

            // The events fire only after the transaction commits, so listeners never see an
            // uncommitted change.
            context.publishAfterCommit(new ContractModifiedEvent(userId, getContractId()));
            context.publishAfterCommit(new ContractModifiedEvent(userId, contract.getSuperContractId()));
        }
    }
}
