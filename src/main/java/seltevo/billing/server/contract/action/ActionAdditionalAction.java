/*
 * Runs one additional action on the current contract and puts its report into the response. The
 * allowed action list is requested first through the event processor for this user and contract. A
 * disallowed id gets a fixed refusal report, and the action event is never sent. Otherwise the
 * action event's report text is embedded as an XML tree when it starts with '<' and parses. In any
 * other case it is written as plain lines under a report element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionAdditionalAction
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int actionId = getIntParameter("action_id", 0);
		
		// action_id defaults to 0, so a missing id fails this check just as a non-positive
		// contract id does.
		if (getContractId() <= 0 || actionId <= 0)
			throw new BGIllegalArgumentException();

		GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userId, getContractId());
		event = EventProcessor.getInstance().request(event);
		
		StringBuilder report = new StringBuilder();
		
		if (!event.actionAllowed(actionId))
		{
			report.append("Действие не разрешено!");
			Element reportEl = createElement(rootNode, "report");
			stringToLines(reportEl, report.toString());
			return;
		}
		
		AdditionalActionEvent eventAction = new AdditionalActionEvent(getContractId(), actionId, userId);
		eventAction = EventProcessor.getInstance().request(eventAction);
		
		String reportText = eventAction.getReport();
		
		Document reportDoc = null;
		
		if (!Utils.isEmptyString(reportText) && reportText.startsWith("<"))
		{
			reportDoc = XMLUtils.parseDocument(new InputSource(new StringReader(reportText)), XMLUtils.ErrorShowType.SILENT);
		}
		
		if (reportDoc != null)
		{
			// importNode with a deep copy is needed because nodes from the parsed document cannot
			// be appended to the response document directly.
			rootNode.appendChild(rootNode.getOwnerDocument().importNode(reportDoc.getDocumentElement(), true));
		}
		else
		{
			report.append(reportText);
			Element reportEl = createElement(rootNode, "report");
			stringToLines(reportEl, report.toString());
		}
	}
}
