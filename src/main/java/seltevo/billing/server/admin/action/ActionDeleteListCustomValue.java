/*
 * Removes one custom value from a list-type contract parameter, given by "pid" and "customValue",
 * through ContractParameterManager.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Удаление пользовательского значения списка.
 *
 */
public class ActionDeleteListCustomValue extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int pid = getIntParameter("pid", -1);

        // Only the default -1 is rejected; other negative ids are passed on to the manager.
        if (pid == -1) {
            throw new BGIllegalArgumentException();
        }

        String customValue = getParameter("customValue", null);

        // A missing value is reported with a message to the user rather than as an illegal
        // argument.
        if (customValue == null) {
            throw new BGMessageException("Значение не выбрано!");
        }

        // The manager is opened with try-with-resources, so it is closed once the delete returns
        // or fails.
        try(ContractParameterManager man = new ContractParameterManager(con)) {
            man.deleteListCustomValue(customValue, pid);
        }
    }


}
