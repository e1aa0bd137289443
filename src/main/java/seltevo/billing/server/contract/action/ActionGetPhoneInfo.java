/*
 * Lists the phone numbers stored in one phone parameter of a contract, numbering the attributes
 * per contact from 1 and adding a configured prefix to each.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.ArrayList;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

public class ActionGetPhoneInfo
	extends ActionBase
{
    @Override
	public void doAction() throws BGException {
		int pid = getIntParameter( "pid", -1 );
		if( getContractId() > 0 && pid > 0 )
		{
			Element phone = createElement( rootNode, "phone" );

			try ( ContractDao contractDao = new ContractDao( con, userId ) ) {
				int i = 0;
				for( EntityAttrPhone.PhoneContact phoneContact : contractDao.getContractParameterPhone( getContractId(), pid ).map( EntityAttrPhone::getContactList ).orElse( new ArrayList<>() ) ) {
					i++ ;
					// The prefix key for this parameter is tried first, then the general key. For
					// pid 5 and the second contact, phones.prefix.5.2 is read, then
					// phones.prefix.2, and otherwise null.
					phone.setAttribute( "pref" + i, setup.get( "phones.prefix." + pid + "." + i, setup.get("phones.prefix."+i,null) ) );
					phone.setAttribute( "phone" + i, phoneContact.getPhone() );
					phone.setAttribute( "format" + i, "" );
					phone.setAttribute( "comment" + i, phoneContact.getComment());
				}

				// count equals the number of contacts. It is 0 when the parameter has no value,
				// because the empty list is used then.
				phone.setAttribute( "count", String.valueOf( i ) );

				phone.setAttribute( "customLengthNumber", setup.get("phones.customLengthNumber", "11") );
			}
		}
	}
}
