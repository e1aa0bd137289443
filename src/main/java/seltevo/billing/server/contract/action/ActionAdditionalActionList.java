/*
 * Lists the additional actions open to this user for the current contract: the list is requested
 * through the event processor and written with descriptions into the response by buildList.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;

public class ActionAdditionalActionList
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userId, getContractId());
		event = EventProcessor.getInstance().request(event);
		
		buildList(rootNode, event.getActionListWithDescription());
	}
}
