/*
 * Saves or removes a free-text address parameter pid on the current contract, then queues a
 * parameter-changed event to be published after the transaction commits. An empty address deletes
 * the parameter. Any other text is written as an address entity with house id -1, an empty room,
 * the text as title and the request's comment.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

public class ActionAddAddressCustom
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int pid=getIntParameter("pid",-1);
		String address = getParameter("address");
		if(pid!=-1 && getContractId()!=-1 && address != null)
		{
			EntityAttrAddress attrAddress = null;
			try (ContractDao contractDao = new ContractDao(con, userId)) {
				if (address.equals(""))
				{
					contractDao.deleteContractParameter(getContractId(), pid);
				}
				else
				{
					attrAddress = new EntityAttrAddress(getContractId(), pid).setHouseId(-1).setRoom("").setTitle(address).setComment(getParameter("comment"));
					contractDao.updateContractParameter(getContractId(), attrAddress);
				}
			}
			// attrAddress is still null when the parameter was deleted, so listeners get null as
			// the new value.
			context.publishAfterCommit(new ContractParamChangedEvent(userId, getContractId(), pid, attrAddress));
		}
		else
		{
			throw new BGException("Недостаточно параметров для выполнения запроса");
		}
	}
}
