/*
 * Produces an XML table of all object parameters. The default read and write rule settings are
 * placed on the table element, and each parameter becomes a row with its id, title, type title,
 * comment and history flag.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ActionParamTable extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element table = createElement(rootNode, "table");
        // Three of the four rule attributes are read from setup by literal key names; the
        // user-read default uses the KernelSetupKeys constant.
        table.setAttribute("groupDefaultRead", setup.get("object.parameter.rule.read.group"));
        table.setAttribute("userDefaultRead", setup.get(KernelSetupKeys.OBJECT_PARAMETER_RULE_READ_USER));
        table.setAttribute("groupDefaultWrite", setup.get("object.parameter.rule.write.group"));
        table.setAttribute("userDefaultWrite", setup.get("object.parameter.rule.write.user"));


        final Element data = createElement(table, "data");

        List<ObjectParam> list = new ObjectParamDao( con ).getParamList();
        for (ObjectParam param : list)
        {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(param.getId()));
            row.setAttribute("title", param.getTitle());
            // The numeric type id is mapped to its type title. An id with no matching
            // EntitySpecAttrType gives "???" instead of failing the whole table.
            row.setAttribute("type", EntitySpecAttrType.optEntitySpecAttrType(param.getTypeId()).map(a -> a.getTypeTitle()).orElse("???"));
            row.setAttribute("comment", param.getComment());
            // The history flag is written as the text "true" or "false".
            row.setAttribute("history", String.valueOf(param.isHistory()));
        }
    }
}
