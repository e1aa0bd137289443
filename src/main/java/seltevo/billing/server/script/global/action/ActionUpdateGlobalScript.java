/*
 * Saves or validates a global script built from the id, title and code parameters, with the
 * current user as author. In validate mode ScriptInstance.validateScript checks the code. A
 * ValidationException is reported as a message plus begin and end line and column attributes on
 * the root node, instead of failing the request. Otherwise GlobalScriptDao.update stores the
 * script and its revision is returned as XML.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Изменяет данные универсального скрипта.
 * Если передан параметр "validate", то проверяет корректность скрипта.
 */
public class ActionUpdateGlobalScript extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // id is read as text, so non-numeric values reach the parse below instead of being
        // rejected by an integer getter.
        String id = getParameter("id", null);
        String title = getParameter("title", null);
        String code = getParameter("code", null);
        
        // An id that is not a number ("new") gives 0, and the script is added.
        if (Utils.isBlankString(id)) {
            // A blank id is an argument error, while a blank title below raises a message
            // exception with its own text.
            throw new BGIllegalArgumentException();
        }
        
        if (Utils.isBlankString(title)) {
            throw new BGMessageException("Не указано имя скрипта!");
        }
        
        GlobalScript gs = new GlobalScript();
        gs.setId(Utils.parseInt(id));
        gs.setTitle(title);
        gs.setScript(code);
        gs.setUserId(userId);


        // A value above zero means only validation happens, and the database write is skipped
        // entirely.
        boolean onlyValidate = getIntParameter("validate", -1) > 0;
        if (onlyValidate) {
            try {
                ScriptInstance.validateScript(gs);
            } catch (ScriptInstance.ValidationException e) {
                // The error span is reported as begin and end positions, so the faulty range can
                // be located in the submitted code.
                rootNode.setAttribute("validationError", e.getMessage());
                rootNode.setAttribute("validationErrorBeginLine", String.valueOf(e.getBeginLine()));
                rootNode.setAttribute("validationErrorBeginColumn", String.valueOf(e.getBeginColumn()));
                rootNode.setAttribute("validationErrorEndLine", String.valueOf(e.getEndLine()));
                rootNode.setAttribute("validationErrorEndColumn", String.valueOf(e.getEndColumn()));
            }
        } else {
            new GlobalScriptDao(con).update(gs);

            JAXBUtils.marshal(gs.getRevision(), rootNode);
        }
    }
}
