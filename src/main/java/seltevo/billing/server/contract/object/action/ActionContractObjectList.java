/*
 * Returns the contract's object list as XML. It makes sure a requested current object is in the
 * list even when the showAll filter left it out, then hands the combined list to buildList.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;

public class ActionContractObjectList extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		// A contract id of zero or below is rejected before any query runs.
		if (getContractId() <= 0)
		{
			throw new BGIllegalArgumentException();
		}
		int currentObjectId = getIntParameter("currentObjectId", 0);
		boolean showAll = getBooleanParameter("showAll", true );
		// получить список объектов
		ObjectDao objectDao = new ObjectDao( con );
		List<ContractObject> objectList = objectDao.getSuperObjectList( getContractId(), showAll );

		// добавить "текущий объект"
		boolean exist = false;
		// Example: the list holds ids 5 and 7 and currentObjectId is 9; no match is found, so
		// object 9 is loaded by id and appended at the end. With currentObjectId 0 (the default)
		// the check is skipped entirely.
		if(currentObjectId > 0)
		{
			for( ContractObject obj : objectList )
			{
				if( obj.getId() == currentObjectId )
				{
					exist = true;
					break;
				}
			}
			// добавить текущий объект в список
			if( !exist )
			{
				try( ContractObjectDao contractObjectDao = new ContractObjectDao( con,  userId ) )
				{
					objectList.add( contractObjectDao.get(currentObjectId) );
				}
			}
		}

		buildList( rootNode, objectList );
	}

}
