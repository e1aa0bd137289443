/*
 * Returns one script function to the client: either its full data, or, when revision is positive,
 * only its revision properties marshalled by JAXB onto the root node.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Function;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Получает данные функции скрипта.
 * Если передан параметр "revision", то получает сведения о ревизии функции.
 */
public class ActionGetFunction extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter("id", -1);
        // Only a value above zero selects revision mode; an absent parameter gives -1, and zero
        // also means full data.
        boolean onlyRevision = getIntParameter("revision", -1) > 0;
        
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        
        FunctionDao functionDao = new FunctionDao(con);
        
        if (onlyRevision) {
            JAXBUtils.marshal(functionDao.getRevisionProperties(id), rootNode);
        } else {
            Function function = functionDao.get(id);

            // An id with no stored function gives an empty response rather than an error.
            if (function != null) {
                Element funcEl = createElement(rootNode, "function");
                funcEl.setAttribute("title", function.getTitle());
                funcEl.setAttribute("event_types", Utils.toString(function.getEventTypeIdList()));
                funcEl.setAttribute("userId", String.valueOf(function.getUserId()));
                funcEl.setAttribute("timeRevision", TimeUtils.format(function.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));
                // The script body is written under the code element by the inherited stringToLines
                // helper, not as a single attribute.
                Element code = createElement(funcEl, "code");
                stringToLines(code, function.getScript());
            }
        }
    }
}
