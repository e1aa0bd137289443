/*
 * Lists all global scripts as an XML table, writing one row with id and title under table/data for
 * each script returned by GlobalScriptDao.getScripts.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptDao;

/**
 * Список универсальных скриптов.
 */
public class ActionGlobalScriptTable extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        
        // An empty result still produces the table and data elements, just with no rows.
        for (GlobalScript gs : new GlobalScriptDao(con).getScripts()) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(gs.getId()));
            row.setAttribute("title", gs.getTitle());
        }
    }
}
