/*
 * Saves a script function built from request parameters, or only validates it. The title and a
 * non-negative script_id are required, the event types arrive as a delimited string turned into an
 * id list, and the current user is recorded as author. In save mode the update is committed before
 * ScriptFunctionModifiedEvent is published. Listeners that reload from the database therefore read
 * the committed row, and the resulting revision is returned as XML.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.Function;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Изменяет данные функции скрипта.
 * Если передан параметр "validate", то проверяет корректность скрипта.
 */
public class ActionUpdateFunction extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // id defaults to 0 when absent; how that value is treated is decided inside
        // FunctionDao.update.
        int id = getIntParameter("id", 0);
        String title = getParameter("title");
        String eventTypes = getParameter("event_types", "");
        String code = getParameter("code", "");
        int scriptId = getIntParameter("script_id", -1);
        // Validation takes priority: when validate is above zero, nothing is written, committed or
        // published.
        boolean onlyValidate = getIntParameter("validate", -1) > 0;
        
        if (Utils.isEmptyString(title)
                || scriptId < 0) {
            throw new BGIllegalArgumentException();
        }
        
        Function function = new Function()
                .setId(id)
                .setScriptId(scriptId)
                .setTitle(title)
                .setEventTypeIdList(Utils.toList(eventTypes))
                .setScript(code)
                .setUserId(userId);
        
        if (onlyValidate) {
            validateScript(function);
        } else {
            FunctionDao functionDao = new FunctionDao(con);
            functionDao.update(function);
            con.commit();
            // The event carries the function id and prompts ScriptMachineManager to flush its
            // library cache and FunctionDao's function cache.
            EventProcessor.getInstance().publish(new ScriptFunctionModifiedEvent(function.getId()));
            JAXBUtils.marshal(function.getRevision(), rootNode);
        }
    }
}
