/*
 * Returns one global script. By default it writes the title, code, author id and revision time as
 * attributes of a script element. When revision is positive, it instead marshals only the revision
 * properties onto the root node with JAXB.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Получает данные универсального скрипта.
 * Если передан параметр "revision", то получает сведения о ревизии универсального скрипта.
 */
public class ActionGetGlobalScript extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", -1);
        // Only a value above zero selects revision mode; an absent parameter gives -1.
        boolean onlyRevision = getIntParameter("revision", -1) > 0;
        
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        
        GlobalScriptDao globalScriptDao = new GlobalScriptDao(con);
        
        if (onlyRevision) {
            JAXBUtils.marshal(globalScriptDao.getRevisionProperties(id), rootNode);
        } else {
            // The fields of the returned bean are read directly, with no check for an absent
            // script.
            GlobalScript globalScript = globalScriptDao.get(id);

            Element scriptEl = createElement(rootNode, "script");
            scriptEl.setAttribute("title", globalScript.getTitle());
            // The whole script code is sent as one attribute value rather than as child elements.
            scriptEl.setAttribute("code", globalScript.getScript());
            scriptEl.setAttribute("userId", String.valueOf(globalScript.getUserId()));
            scriptEl.setAttribute("timeRevision", TimeUtils.format(globalScript.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));
        }
    }
}
