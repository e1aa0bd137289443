/*
 * Returns the settings of one contract parameter definition, chosen by the "id" request parameter,
 * as attributes of a "parameter" element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;

public class ActionContractParameter
    extends ActionBase
{

    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );

        // A missing id defaults to -1, so both an absent and a non-positive id end in
        // BGIllegalArgumentException.
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        ContractParameterPref pref = new ContractParameterPrefDao( con ).get( id );

        // An unknown id adds no element and raises no error, so the response is simply empty.
        if( pref != null )
        {
            Element parameter = createElement( rootNode, "parameter" );
            // "pt" carries the numeric type id, not a label.
            parameter.setAttribute( "pt", String.valueOf( pref.getType().getId() ) );
            parameter.setAttribute( "title", pref.getTitle() );
            parameter.setAttribute( "read", String.valueOf( pref.isRead() ) );
            parameter.setAttribute( "write", String.valueOf( pref.isWrite() ) );
            parameter.setAttribute( "history", String.valueOf( pref.isHistory() ) );
            parameter.setAttribute( "alwaysVisible", String.valueOf( pref.isAlwaysVisible() ) );
        }
    }

}
