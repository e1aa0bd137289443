/*
 * Clears the history of parameter pid for contract cid through ContractParameterManager, passing
 * the type pt on unchanged with a default of -1. A non-positive contract or parameter id is
 * rejected with BGIllegalArgumentException before any database work.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionClearParameterHistory
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int contractId = getIntParameter("cid", -1);
		int pid = getIntParameter("pid", -1);
		int pt = getIntParameter("pt", -1);
		
		if (contractId <= 0 || pid <= 0)
			throw new BGIllegalArgumentException();
		
		ContractParameterManager contractParameterManager = new ContractParameterManager(con);
		contractParameterManager.clearParameterHistory(contractId, pid, pt);
		
	}
}
