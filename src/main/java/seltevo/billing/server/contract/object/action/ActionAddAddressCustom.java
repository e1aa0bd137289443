/*
 * Saves a free-text address as an address parameter value of a contract object. The object id,
 * parameter id, title and comment come from request parameters, and the value is written through
 * one ContractObjectDao opened on the action's connection.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

public class ActionAddAddressCustom extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // Only the title and comment come from the request. The format key, house id, flat and
        // room are fixed to "0", 0 and empty strings, and a missing object or param falls back to
        // -1.
        EntityAttrAddress attrAddress = new EntityAttrAddress(
            getIntParameter("object", -1),
            getIntParameter("param", -1))
                .setTitle(getParameter("address", null))
                .setComment(getParameter("comment", null))
                .setFormatKey("0")
                .setHouseId(0)
                .setFlat("")
                .setRoom("");

        try(ContractObjectDao contractObjectDao = new ContractObjectDao(con, userId)) {
            // The entity id passed as the target is the object id given to the constructor, so the
            // value is stored on that object.
            contractObjectDao.updateObjectParameter( attrAddress.getEntityId(), attrAddress);
        }
    }
}
