/*
 * Builds the XML reply for a contract's parameter view. It settles the contract id, optionally
 * adds a list of parameter groups, then hands an empty "parameters" element to ContractUtils to
 * fill. The id already held by the action wins, and the "id" request parameter is used only when
 * that one is negative.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;

public class ActionContractParameters
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // Passing all=1 turns the group flag off; any other value, or no value, leaves it on.
        boolean groupFlag = getIntParameter( "all", 0 ) != 1;

        if( getContractId() < 0 )
        {
            setContractId( getIntParameter( "id", -1 ) );
        }
        // Neither source gave a usable id, so the request is rejected before anything is written.
        if( getContractId() < 0 )
        {
            throw new BGIllegalArgumentException();
        }

        if( getIntParameter( "list", 0 ) == 1 )
        {
            Element groups = createElement( rootNode, "groups" );

            // A "0" entry with a dashed title heads the list, ahead of the stored groups.
            addListItem( groups, "0", "---------------" );

            for( ContractParameterGroupName groupName : new ContractParameterGroupNameDao( con ).list() )
            {
                addListItem( groups, groupName.getId(), groupName.getTitle() );
            }
        }

        Element parameters = createElement( rootNode, "parameters" );

        new ContractUtils( con ).addContractParameters( getContractId(), groupFlag, parameters, rootNode, userId );
    }
}
