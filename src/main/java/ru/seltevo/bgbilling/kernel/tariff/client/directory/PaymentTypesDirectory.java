/*
 * Read-only directory of contract payment types. It asks the admin module's ListDirectory action
 * for dir unedit_contract_payment_types with mode 1, then turns each returned item element into an
 * IdTitle appended to items. addValue returns -1 and removeValue does nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class PaymentTypesDirectory extends DefaultDirectory
{
    @Override
    protected void loadDir(int moduleId) throws Exception {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("ListDirectory");
        request.setAttribute("mode", "1");
        request.setAttribute("dir", "unedit_contract_payment_types");
        Document doc = getDoc(request);
        // A null document adds nothing. A non-numeric id attribute makes parseInt throw
        // NumberFormatException out of loadDir.
        if (doc != null)
        {
            for (Element service : XMLUtils.selectElements(doc.getDocumentElement(), "/data/directory/item"))
            {
                IdTitle di = new IdTitle();
                di.setTitle(service.getAttribute("title"));
                di.setId(Integer.parseInt(service.getAttribute("id")));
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
