/*
 * Returns the items of one payment or charge type directory as a "list" XML element, chosen by the
 * "dir" request parameter.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Действие возвращает таблицу-список справочника.
 */
@Deprecated
public class ActionDirectoryList
    extends ActionBase
{

    @Override
    public void doAction()
        throws Exception
    {
        // The default empty name matches no case, so the response holds an empty list.
        String dir = getParameter( "dir", "" );
        Element list = createElement( rootNode, "list" );
        List<IdTitle> selectList = new ArrayList<>();
        // Both DAOs are opened and closed on every call, whichever directory is asked for.
        try( ChargeTypeDao chargeTypeDao = new ChargeTypeDao( con );
             PaymentTypeDao paymentTypeDao = new PaymentTypeDao( con ); )
        {
            switch( dir )
            {
                case "contract_payment_types":
                    selectList.addAll( paymentTypeDao.directoryItems() );
                    break;
                case "contract_charge_types":
                    selectList.addAll( chargeTypeDao.directoryItems() );
                    break;
                case "unedit_contract_payment_types":
                    // The "unedit_" variants use the DAOs' list methods with fixed arguments
                    // instead of directoryItems.
                    selectList.addAll( paymentTypeDao.list( 1, 0 ) );
                    break;
                case "unedit_contract_charge_types":
                    selectList.addAll( chargeTypeDao.list( 1, 0, false ) );
                    break;
            }
        }

        // Items were added to selectList inside the try block, so they are still there when they
        // are written out after both DAOs have been closed.
        for( IdTitle entry : selectList )
        {
            addListItem( list, entry.getId(), entry.getTitle() );
        }
    }
}
