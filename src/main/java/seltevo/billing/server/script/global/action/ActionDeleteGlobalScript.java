/*
 * Deletes a global script by id, removing its stored backups of type GLOBAL first and then the
 * script itself.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptBackupDao;

/**
 * Удаляет универсальный скрипт.
 */
public class ActionDeleteGlobalScript extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // An absent id gives -1 and is rejected, while 0 and above are passed to the DAOs.
        int id = getIntParameter("id", -1);

        if (id < 0) {
            throw new BGIllegalArgumentException();
        }

        new ScriptBackupDao(con).deleteBackups(id, ScriptType.GLOBAL);
        new GlobalScriptDao(con).delete(id);
    }

}
