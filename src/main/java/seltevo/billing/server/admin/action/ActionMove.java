/*
 * Moves one contract parameter definition by id; a missing or negative id is rejected before any
 * database call.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;

/**
 * Сдвиг значения параметра параметров договора
 */
@Deprecated
public class ActionMove
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int id =  getIntParameter( "id", -1 );
		int direction = getIntParameter( "direction", 0 );
		
		if ( id < 0 )
			throw new BGIllegalArgumentException();		
		
		// direction 0 passes true to moveParam and any other value passes false.
		new ContractParameterPrefDao( con ).moveParam( id, direction == 0 );
	}
}
