/*
 * Lists charge types as id and title elements under chargeTypes, read through a ChargeTypeDao that
 * is closed when the method ends.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ChargeTypeDao;

@Deprecated
public class ActionGetChargeTypes
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        try (ChargeTypeDao chargeTypeDao = new ChargeTypeDao( con ))
        {
            int flag = getIntParameter( "flag", -1 );
            Element ptNode = createElement( rootNode, "chargeTypes" );

            // A flag of -1, the default for an absent parameter, is passed as null; any other
            // value is passed on as given.
            for (ChargeType type : chargeTypeDao.list(flag != -1 ? flag : null,0, false))
            {
                Element el = createElement( ptNode, "el" );
                el.setAttribute( "id", String.valueOf( type.getId() ) );
                el.setAttribute( "title", type.getTitle() );
            }
        }
    }
}
