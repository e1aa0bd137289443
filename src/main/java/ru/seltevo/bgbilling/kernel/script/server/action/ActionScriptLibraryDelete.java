/*
 * Deletes one script library record by its id request parameter, rejecting a missing or
 * non-positive id before any database call.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;

/**
 * Контроллер для выполнения удаления записи о библиотеке.
 *
 */
public class ActionScriptLibraryDelete extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // A missing id defaults to -1, so it fails the check below.
        int id = getIntParameter("id", -1);

        if (id <= 0) throw new BGIllegalArgumentException();

        new ScriptLibraryDao(con).delete(id);
    }
}
