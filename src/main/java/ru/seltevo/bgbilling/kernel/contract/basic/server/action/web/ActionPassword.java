/*
 * Web action for a contract's password page: execute picks the page, log lists recent password
 * changes, and password checks and stores a new password that was typed twice. password reads the
 * two request fields, checks that they match and that they meet the length and character rules
 * from setup, then updates the contract through ContractDao. Only when that update succeeds does
 * it publish a change event, append a log entry and set status to ok. Validation and storage
 * failures are reported as errorMessage rather than thrown, and the password form is dispatched
 * after either outcome.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractPasswordChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractPasswordLogDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionPassword extends AbstractAction {
    public ActionPassword() {
        super("contract");
    }

    @Override
    public void execute() throws Exception {
        setResultParam("pageTitle", getPageTitle(4, moduleName));
        setResultParam("jspPage", "contract/password.jsp");
    }

    public void log() throws Exception {
        ContractPasswordLogDao contractPasswordLogDao = new ContractPasswordLogDao(con);
        // Only the first page of 15 entries is loaded, newest first by lastUpdate, so older
        // changes are not listed.
        SearchResult<ContractPasswordLogItem> searchResult = new SearchResult<>(new Page(1,15));
        searchResult.setSort(new String[]{"lastUpdate:DESC"});
        contractPasswordLogDao.searchContractPasswordLogItemByContractId(searchResult,contractId);
        setResultParam("logList",searchResult.getList());
        // The user map is passed along so the page can resolve the user ids held in the log
        // entries.
        setResultParam("userMap", UserMap.getMap());
        requestDispatcher(moduleName, "password_log");
    }

    public void password() throws BGException {
        String pswd1 = context.getRequest().getParameter("pswd1");
        String pswd2 = context.getRequest().getParameter("pswd2");
        try {
            // If either field is missing, nothing is checked or changed and only the form is
            // rendered.
            if (pswd1 != null && pswd2 != null) {
                if (!pswd1.equals(pswd2)) {
                    throw new BGMessageException("Пароли не совпадают!");
                }
                int passwordMin = PswdGen.getPasswordLengthMin(setup);
                int passwordMax = PswdGen.getPasswordLengthMax(setup);
                String passwordChars = PswdGen.getPasswordChars(setup);
                // The length and character checks run on the trimmed value, and a value of only
                // spaces trims to empty and gets the length message. Example: with limits 6 and
                // 16, "  abc  " trims to "abc", which has length 3 and is rejected.
                String pswd = pswd1.trim();
                if (Utils.isEmptyString(pswd)) {
                    throw new BGMessageException("Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!");
                }
                if ((pswd.length() < passwordMin) || (pswd.length() > passwordMax)) {
                    throw new BGMessageException("Длина пароля должна быть от " + passwordMin + " до " + passwordMax + " символов!");
                }
                if (!PswdGen.checkChars(pswd, passwordChars)) {
                    throw new BGMessageException("Пароль должен состоять из следующих символов: " + passwordChars);
                }

                // Errors from the DAO or the event step land in the inner catch. The validation
                // messages above skip it and reach the outer catch, and both paths end as
                // errorMessage.
                try (ContractDao contractDao = new ContractDao(con,userId)) {
                    ContractPasswordLogDao contractPasswordLogDao = new ContractPasswordLogDao(con);
                    // A false result leaves the page with no status and with no event or log
                    // entry.
                    if (contractDao.updatePassword(contractId, pswd1, pswd2, false)) {
                        EventProcessor.getInstance().publish(new ContractPasswordChangedEvent(userId, contractId, pswd1));
                        // The log entry is written after the event is published, so a failure here
                        // leaves the event sent but status unset.
                        contractPasswordLogDao.addContractPasswordLogItem(new ContractPasswordLogItem()
                                .setDatetime(new Date())
                                .setContractId(contractId)
                                .setUserId(-1));
                        setResultParam("status", "ok");
                    }
                }
                catch (Exception ex) {
                    setResultParam("errorMessage", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            setResultParam("errorMessage", ex.getMessage());
        }
        requestDispatcher(moduleName, "password_form");
    }

}
