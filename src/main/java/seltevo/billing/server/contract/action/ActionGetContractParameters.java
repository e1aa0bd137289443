/*
 * Lists the titles of a contract's parameters, limited to the parameter codes configured for a
 * contract pattern. The same code list is passed to nine lookups, one per parameter table. Their
 * results are concatenated and written as list items under a params element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ActionGetContractParameters
	extends ActionBase
{
	@Override
	public void doAction()
	    throws Exception
    {
		int patternId = getIntParameter( "patternId", -1 );

		// A positive contract id and a positive patternId are both required. Otherwise the action
		// returns with no params element.
		if( getContractId() > 0 && patternId > 0 )
		{
			// With patternId 12, the key read is contract.params.copy.12. When that key is absent,
			// the null default is what Utils.toIntegerList receives.
			List<Integer> pids = Utils.toIntegerList( setup.get( "contract.params.copy." + patternId, null ) );
			ContractParameterDao contractParameterDao = new ContractParameterDao( con );

			List<IdTitle> paramsList = new ArrayList<>();
			// The order of these calls fixes the output order: table types 1 through 8 come first,
			// then the phone table.
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_1",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_2",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_3",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_4",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_5",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_6",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_7",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_8",
					pids ) );
			paramsList.addAll( contractParameterDao.getParameterTitles( getContractId(), "contract_parameter_type_phone",
					pids ) );

			Element params = createElement( rootNode, "params" );

			for( IdTitle idTitle : paramsList )
				addListItem( params, idTitle.getId(), idTitle.getTitle() );
		}
    }
}
