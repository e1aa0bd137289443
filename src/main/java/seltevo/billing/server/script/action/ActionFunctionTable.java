/*
 * Builds an XML table of the functions stored for one script, with one row per function holding
 * its id, title and a readable list of the event types it handles. Each function's event type ids
 * are joined into a string and resolved through EventTypeDao. Each event type title then gets a
 * prefix naming its owning plugin or module, taken from the plugin manager or the module cache.
 * The rows go under table/data on the response root node.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.bean.Function;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventTypeDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.common.Utils;

/**
 * Список функций скрипта.
 */
public class ActionFunctionTable extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // A missing script_id falls back to -1, which passes the check below and is handed to
        // getScriptFunctions as it is.
        int scriptId = getIntParameter("script_id", -1);
        if (scriptId < -1) {
            throw new BGIllegalArgumentException();
        }
        
        // Created once and reused for the event type lookups of every function in the loop.
        EventTypeDao eventTypeDao = new EventTypeDao(con);
        
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        
        for (Function function : new FunctionDao(con).getScriptFunctions(scriptId)) {
            Element row = createElement(data, "row");
            
            // Collects the display titles of this function's event types, separated by "; "; for
            // example, two types give "A; B".
            StringBuffer eventTypes = new StringBuffer(100);
            List<EventType> eventTypesList = eventTypeDao.getEventTypeList(Utils.toString(function.getEventTypeIdList()));
            for (EventType eventType : eventTypesList) {
                // The separator is added only before the second and later titles, so the text
                // never starts or ends with "; ".
                if (eventTypes.length() != 0) {
                    eventTypes.append("; ");
                }
                
                String title = eventType.getTitle();
                String moduleID = eventType.getModuleId();
                // Module id "0" gets no prefix. An id starting with "p" names a plugin by the
                // number after the letter, and any other id is parsed as a module number.
                if (!moduleID.equals("0")) {
                    if (moduleID.startsWith("p")) {
                        int pluginUid = Utils.parseInt(moduleID.substring(1));
                        BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID(pluginUid);
                        // If the plugin uid is unknown, the bare title is kept.
                        if (plugin != null) {
                            title = "Плагин " + plugin.getName() + " => " + title;
                        }
                    } else {
                        // If the module is absent, orElse gives an empty prefix and the bare title
                        // is kept.
                        title = ModuleCache.getInstance().optModule(Utils.parseInt(moduleID))
                                .map(module -> "Модуль " + module.getTitle() + " => ")
                                .orElse("") + title;
                    }
                }
                
                eventTypes.append(title);
            }
            
            row.setAttribute("id", String.valueOf(function.getId()));
            row.setAttribute("title", function.getTitle());
            row.setAttribute("event_type", eventTypes.toString());
        }
    }
}
