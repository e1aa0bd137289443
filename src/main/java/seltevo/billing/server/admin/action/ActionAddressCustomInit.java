/*
 * Builds the XML for address-type parameter choices under a "params" element. One list holds the
 * contract parameters of the address type and the other the object parameters whose attribute type
 * is ADDRESS. Each entry carries only id and title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ActionAddressCustomInit
    extends ActionBase
{
    
    @Override
    public void doAction() throws Exception
    {
        Element params = createElement( rootNode, "params" );

        ContractParameterPrefDao dao = new ContractParameterPrefDao( con );
        // Contract parameter definitions of the address type become the "contract_address" list.
        List<ContractParameterPref> list = dao.getContractParameterPrefList( ContractParameterPrefType.TYPE_ADDRESS );
        XMLUtils.createListElement(params, "contract_address", list, ContractParameterPref.class, new String[]{"id", "title"});

        // Object parameters are looked up by the code of EntitySpecAttrType.ADDRESS and become the
        // "object_address" list, with the same id and title fields as the first list.
        List<ObjectParam> objectParamList = new ObjectParamDao( con ).getParamList( EntitySpecAttrType.ADDRESS.getCode() );
        XMLUtils.createListElement(params, "object_address", objectParamList, ObjectParam.class, new String[]{"id", "title"});
    }
}
