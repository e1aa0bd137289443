/*
 * Lists every contract parameter definition of type 11 returned by the DAO as a list item with its
 * id and title under a multiParams element; if none are found the element stays empty.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Collection;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.common.model.IdTitle;

public class ActionMultiListParamsInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element multiParams = createElement( rootNode, "multiParams" );

        // 11 - тип параметра "мультисписок"
        final Collection<IdTitle> paramList = new ContractParameterPrefDao( con ).getContractParameterPrefIdTitleList( 11 );
        for( IdTitle idTitle : paramList )
        {
            addListItem( multiParams, idTitle.getId(), idTitle.getTitle() );
        }
    }
}
