/*
 * Returns one script library by id as XML: either the full record, or only its revision properties
 * when the revision flag is positive.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Контроллер для выполнения получения записи о библиотеке.
 *
 */
public class ActionScriptLibraryGet extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int  id           = getIntParameter("id",  -1);
        // Any revision value above zero selects the revision-only branch, and an absent value
        // defaults to -1, e.g. revision=1 reads revision properties while revision=0 reads the
        // full record.
        boolean onlyRevision = getIntParameter("revision", -1) > 0;

        if (id <= 0) throw new BGIllegalArgumentException();

        // Both branches below overwrite this placeholder before marshalling.
        Object result = new Object();
        if (onlyRevision) {
            result = new ScriptLibraryDao(con).getRevisionProperties(id);
        }
        else {
            result = new ScriptLibraryDao(con).get(id);
        }

        JAXBUtils.marshal(result, rootNode);
    }
}
