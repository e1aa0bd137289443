/*
 * Creates or edits a contract parameter definition and publishes both parameter-group events after
 * commit. A new definition needs an id of 0 or less and a positive type code pt; any other request
 * loads the existing definition by id. Title and four flags are then overwritten and the bean is
 * saved through ContractParameterPrefDao.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;

@Deprecated
public class ActionUpdateContractParameter
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", 0 );
        int pt = getIntParameter( "pt", -1 );
        String title = getParameter( "title" );
        if( title == null )
        {
            throw new BGIllegalArgumentException();
        }

        ContractParameterPrefDao dao = new ContractParameterPrefDao( con );
        ContractParameterPref pref = null;

        if( id <= 0 && pt > 0)
        {
            //create new
            pref = new ContractParameterPref();
            // The type is set only on creation; for an existing definition pt is ignored.
            pref.setType( ContractParameterPrefType.getType( pt ) );
        }
        else
        {
            pref = dao.get( id );
        }
        pref.setTitle( title );
        // Missing flags default to false, so every save rewrites all four and an omitted flag is
        // cleared.
        pref.setHistory( getBooleanParameter( "history", false ) );
        pref.setWrite( getBooleanParameter( "write", false ) );
        pref.setRead( getBooleanParameter( "read", false ) );
        pref.setAlwaysVisible( getBooleanParameter( "alwaysVisible", false ) );

        dao.update( pref );
        context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent(userId, null, null ) );
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent(userId, null, null ) );
    }
}
