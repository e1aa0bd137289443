/*
 * Lists the enabled contract groups as id/title items under a "groups" element, for choosing
 * contract filters on a tariff plan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;

public class ActionGetTariffContractGroupList extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        Element groupsElement = createElement(rootNode, "groups");
        // try-with-resources closes the DAO even if listing fails.
        try (ContractGroupDao contractGroupDao = new ContractGroupDao(con))
        {
            for (ContractGroup contractGroup : contractGroupDao.getEnableGroupList())
            {
                addListItem(groupsElement, contractGroup.getId(), contractGroup.getTitle());
            }
        }
    }
}
