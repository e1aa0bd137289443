/*
 * Lists the services attached to the current contract for the current module as table/data/row
 * elements. The columns f0 to f4 hold the record id, service title, formatted validity period,
 * comment and service id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.common.TimeUtils;

public class ActionContractServices
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // A negative contract id ends the action with no table at all.
        if( getContractId() < 0 )
        {
            return;
        }

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        for( ContractService service : new ContractServiceDao( con ).getContractServiceList( getContractId(), mid ) )
        {
            Element row = createElement( data, "row" );
            row.setAttribute( "f0", String.valueOf( service.getId() ) );
            row.setAttribute( "f1", service.getServiceTitle() );
            // The start and end dates are merged into one period string.
            row.setAttribute( "f2", TimeUtils.formatPeriod( service.getDateFrom(), service.getDateTo() ) );
            row.setAttribute( "f3", service.getComment() );

            row.setAttribute( "f4", String.valueOf( service.getServiceId() ) );
        }
    }
}
