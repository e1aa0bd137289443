/*
 * Saves a script library built from request parameters, or only validates its script when the
 * validate flag is positive. Name and title must be non-blank, while the script may be empty. On
 * save, the DAO update runs, the library's revision is marshalled, the transaction is committed
 * and a modification event is published.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Контроллер для выполнения изменения записи о библиотеке.
 *
 */
public class ActionScriptLibraryUpdate extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int    id       = getIntParameter("id", -1);
        String name     = getParameter("name", "");
        String title    = getParameter("title", "");
        String script   = getParameter("script", "");
        // Any validate value above zero skips persistence entirely, so nothing is written or
        // committed in that branch.
        boolean onlyValidate = getIntParameter("validate", -1) > 0;

        if (Utils.isBlankString(name))
        {
            throw new BGMessageException("Поле 'Имя' не может быть пустым.");
        }

        if (Utils.isBlankString(title))
        {
            throw new BGMessageException("Поле 'Описание' не может быть пустым.");
        }

        ScriptLibrary library = new ScriptLibrary();
        library.setId(id);
        library.setName(name);
        library.setTitle(title);
        library.setScript(script);
        library.setUserId(userId);

        if (onlyValidate)
        {
            validateScript(library);
        }
        else
        {
            new ScriptLibraryDao(con).update(library);

            // The revision is read after the DAO update returns, so it is whatever the library
            // holds at that point.
            JAXBUtils.marshal(library.getRevision(), rootNode);
            con.commit();
            // The event is published only after the commit; if the commit throws, no event is
            // sent.
            EventProcessor.getInstance().publish(new ScriptFunctionModifiedEvent(0));
        }
    }
}
