/*
 * Builds the contract card XML. It marks the root for contract.xsl, records the current user, and
 * then streams the contract's XML into rootNode through a StAX writer over a DOMResult. Every
 * option is read from setup keys prefixed with "contractcard", plus ".<type>" when the "type"
 * parameter is given.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Договор
 */
public class ActionContractCard
    extends ActionBase
{

    @Override
    public void doAction()
        throws Exception
    {
        // A negative contract id is rejected before any XML is produced.
        if (getContractId() < 0)
            throw new BGIllegalArgumentException();

        rootNode.setAttribute("xslt", "contract.xsl");

        createElement(rootNode, "user").setAttribute("id", String.valueOf(userId));

        try
        {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(new DOMResult(rootNode));

            final String cardType = getParameter("type", "");

            // For example, type "short" reads keys such as "contractcard.short.withParams", while
            // an empty type reads "contractcard.withParams".
            final String cardTypeSuffix = cardType.isEmpty() ? "" : "." + cardType;

            final boolean withParams = setup.getBoolean("contractcard" + cardTypeSuffix + ".withParams", true);
            final boolean addSub = setup.getBoolean("contractcard" + cardTypeSuffix + ".addSub", false);
            final boolean addSuper = setup.getBoolean("contractcard" + cardTypeSuffix + ".addSuper", false);

            // The three id sets come from setup values, with null as the default when a key is
            // absent.
            final Set<Integer> xmlContractConsist = Utils.toIntegerSet(setup.get("contractcard" + cardTypeSuffix + ".xmlContractConsist", null));
            final Set<Integer> xmlModulesConsist = Utils.toIntegerSet(setup.get("contractcard" + cardTypeSuffix + ".xmlModulesConsist", null));
            final Set<Integer> xmlPluginConsist = Utils.toIntegerSet(setup.get("contractcard" + cardTypeSuffix + ".xmlPluginConsist", null));


            // When addCustomer is enabled, id 10 is added to the contract set before it is passed
            // on.
            if (setup.getBoolean("contractcard" + cardTypeSuffix + ".addCustomer", false))
                xmlContractConsist.add(10);

            ContractUtils contractUtils = new ContractUtils(con);
            contractUtils.addContractXML(getContractId(), xmlStreamWriter, withParams, addSub, addSuper,
                    xmlContractConsist, xmlModulesConsist, xmlPluginConsist);

        }
        catch (XMLStreamException e)
        {
            // An XMLStreamException is only printed, so the action finishes normally with whatever
            // XML was already written.
            e.printStackTrace();
        }

    }
}
