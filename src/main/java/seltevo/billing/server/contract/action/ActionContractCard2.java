/*
 * Builds a contract card for the contract given by the request and renders it through an XSL
 * template. The optional "type" parameter selects which "contractcard" setup keys are read: the
 * template file, which contract, module and plugin tables to include, and whether to add
 * parameters, subordinates, owners and counterparty data. ContractUtils writes the contract data
 * straight into a "card" DOM element next to a "user" element. The finished document is then
 * mailed as a PDF, streamed back as a PDF, or transformed into the response XML.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailContractCard2;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionContractCard2 extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String contractCardKey = getParameter("type", "");
        // A type of "short" becomes ".short", so keys such as "contractcard.short" are read; with
        // no type the plain "contractcard" keys are used.
        contractCardKey = !contractCardKey.isEmpty() ? "."+contractCardKey : "";

        //Берем из параметра файл шаблона, по синтаксису первая часть
        String file = setup.get("contractcard"+contractCardKey).split(":")[0];
        //сохраняем полный путь в переменную
        File xslPath = XSLManager.getInstance().getTemplateFile(file);
        
        // The template must exist before anything else is checked, so a missing file is reported
        // to the user even when the contract id is also invalid.
        if (xslPath.isFile() == false) {
            throw new BGMessageException("Файл шаблона не найден: " + xslPath.toString());
        }
        if (getContractId() < 0 || Utils.isBlankString(file)) {
            throw new BGIllegalArgumentException();
        }

        String contentType = getParameter("contentType");

        Document doc;
        try {
            doc = XMLUtils.newDocument();
            Element card = doc.createElement("card");
            Element user = createElement(card, "user");
            // The card records the id of the user who requested it.
            user.setAttribute("id", String .valueOf(userId));

            try
            {
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                // Writing to a DOMResult over the card element means the stream output lands
                // directly inside card, with no string parsing in between.
                XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(new DOMResult(card));

                //добавлять параметры контракта
                boolean withParams = setup.getBoolean("contractcard"+contractCardKey+".withParams", true);
                //добавлять информацию по подчиненным
                boolean addSub = setup.getBoolean("contractcard"+contractCardKey+".addSub", false);
                //добавлять информацию по владельцам
                boolean addSuper = setup.getBoolean("contractcard"+contractCardKey+".addSuper", false);

                //добавлять в xml только указанные таблицы contract
                Set<Integer> xmlContractConsist = Utils.toIntegerSet(setup.get("contractcard" +contractCardKey+".xmlContractConsist", null));
                //добавлять в xml только указанные таблицы модуля
                Set<Integer> xmlModulesConsist = Utils.toIntegerSet(setup.get("contractcard" +contractCardKey+".xmlModulesConsist", null));
                //добавлять в xml только указанные таблицы плагина
                Set<Integer> xmlPluginConsist = Utils.toIntegerSet(setup.get("contractcard" +contractCardKey+".xmlPluginConsist", null));

                if(setup.getBoolean("contractcard"+contractCardKey+".addCustomer", false)){
                    //добавлять данные контрагента
                    xmlContractConsist.add(10);
                }
                
                new ContractUtils(con).addContractXML(getContractId(),xmlStreamWriter, withParams, addSub, addSuper, xmlContractConsist, xmlModulesConsist, xmlPluginConsist);
            }
            catch (XMLStreamException e)
            {
                // A stream failure is only printed; the card is still attached and rendered with
                // whatever had been written before the error.
                e.printStackTrace();
            }

            // The card becomes the document root only after it has been filled.
            doc.appendChild(card);
            String maildest = getParameter("maildest");
            // Priority of output: a non-blank maildest sends the PDF by mail and writes nothing to
            // the response; otherwise contentType "application/pdf" streams the PDF; otherwise the
            // transform result goes into rootNode.
            if(Utils.notBlankString(maildest)) {
                // 50000 is only the starting buffer size; the stream grows for larger PDFs.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
                XSLManager.getInstance().transform(new DOMSource(doc), file, FOUtils.renderSAXResult(baos, "application/pdf"));
                new MailMsg(setup).sendMessage(new MailContractCard2().setContractId(getContractId()).setRecipients(maildest).setSubject("card.pdf").addPart("file", "attachment", "application/pdf", "card.pdf", baos.toByteArray()));
            }else if(contentType != null && contentType.equals("application/pdf"))
                XSLManager.getInstance().transform(new DOMSource(doc), file, FOUtils.renderSAXResult(response.getOutputStream(), "application/pdf"));
            else
                XSLManager.getInstance().transform(new DOMSource(doc), file, rootNode);
        }catch (BGException e) {
            // Billing exceptions are rethrown as they are, without printing a stack trace.
            throw e;
        }catch (Exception e) {
            // Any other failure is printed and rethrown to the caller.
            e.printStackTrace();
            throw e;
        }
    }
}
