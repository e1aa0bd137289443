/*
 * Sets a contract's password. The value comes from the value parameter, or, when set_pswd is
 * non-blank, from a generated password that replaces it. A log row with the time, contract and
 * user is added after a successful change.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractPasswordLogDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.Utils;

/**
 * Редактирует пароль договора (при set_pswd генерирует его автоматически).
 * После смены пароля добавляет запись в журнал смены паролей договора.
 */
public class ActionUpdateContractPassword extends ActionBase {
    @Override
    public void doAction() throws Exception {
        String value = getParameter("value", "");

        boolean isPswdAuto = Utils.notBlankString(getParameter("set_pswd"));

        if (isPswdAuto) {
            // The generated password overrides any value parameter that was also sent.
            value = PswdGen.generatePassword(setup);
        }

        // The contract id is checked only after the password is chosen. A negative id aborts
        // before any write.
        if (getContractId() < 0) {
            throw new BGIllegalArgumentException();
        }

        // The log row is added only when updatePassword reports success, and the row does not
        // include the password.
        if (updatePassword(value, value, isPswdAuto)) {
            new ContractPasswordLogDao(con).addContractPasswordLogItem(
                    new ContractPasswordLogItem()
                            .setDatetime(new Date())
                            .setContractId(getContractId())
                            .setUserId(userId)
            );
        }
    }
}
