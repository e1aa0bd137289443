/*
 * Read-only directory of tariff trees for a module. It calls the tariff module's
 * TreesWithModuleList action with mid set to the module id and showUsed set to 1. Each
 * /data/list/item element becomes an IdTitle built from its id and title attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory.phone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class TariffTreeDirectory extends DefaultDirectory
{
    @Override
    protected void loadDir(int moduleId) throws Exception {
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("TreesWithModuleList");
        req.setAttribute("mid", moduleId);
        req.setAttribute("showUsed", "1");

        Document doc = getDoc(req);
        // A null document adds nothing. A non-numeric id makes parseInt throw out of loadDir.
        if (doc != null)
        {
            for (Element e : XMLUtils.selectElements(doc, "/data/list/item"))
            {
                IdTitle di = new IdTitle();
                di.setTitle(e.getAttribute("title"));
                di.setId(Integer.parseInt(e.getAttribute("id")));
                items.add(di);
            }
        }
    }

    @Override
    public int addValue(String value) {
        return -1;
    }

    @Override
    public void removeValue(int code) {}
}
