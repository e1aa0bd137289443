/*
 * Lists the enabled contract groups as id and title items under a groups element. They are read
 * through a ContractGroupDao that the try-with-resources closes afterwards.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;

/**
 * Список групп договоров.
 */
@Deprecated
public class ActionListGroups
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
    {
        Element groupsElement = createElement( rootNode, "groups" );

        try( ContractGroupDao contractGroupDao = new ContractGroupDao( con ) ) {

        	for( ContractGroup contractGroup : contractGroupDao.getEnableGroupList() ) {
        		addListItem( groupsElement, contractGroup.getId(), contractGroup.getTitle() );
        	}
        }
    }

}
