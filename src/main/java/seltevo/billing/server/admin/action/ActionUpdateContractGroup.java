/*
 * Saves a contract group from request parameters and then announces the change: the DAO update
 * runs first, a ContractGroupModifiedEvent is queued for after commit, and ContractLabelService
 * resyncs labels with the group directory.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

@Deprecated
public class ActionUpdateContractGroup
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // enable defaults to off and editable to on, so a request without them disables the group
        // and keeps it editable.
        ContractGroup contractGroup = new ContractGroup()
           .setId(getIntParameter("id", -1))
           .setTitle(getParameter("title"))
           .setEnabled(getIntParameter("enable", 0) == 1)
           .setEditable(getIntParameter("editable", 1) == 1)
           .setComment(getParameter("comment"));

        // Only ids 0 through 62 with a title are accepted; the default id -1 is rejected.
        if(contractGroup.getTitle() == null || contractGroup.getId() < 0 || contractGroup.getId() > 62)
        {
            throw new BGIllegalArgumentException();
        }

        try(ContractGroupDao contractGroupDao = new ContractGroupDao(con)) {
            contractGroupDao.update(contractGroup);
        }
        context.publishAfterCommit( new ContractGroupModifiedEvent(0, userId, null, null ));
        context.getService(ContractLabelService.class, 0).syncLabelAndGroupDirectory();
    }
}
