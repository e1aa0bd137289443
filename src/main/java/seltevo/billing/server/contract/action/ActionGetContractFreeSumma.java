/*
 * Returns one formatted amount for a contract in a free element. For balance mode 0 it is the
 * saldo at the current moment, and otherwise it is today's balance. A non-positive id raises
 * BGIllegalArgumentException, and a contract that the static ContractDao.getContract does not find
 * raises BGMessageException.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.time.LocalDate;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.Utils;

public class ActionGetContractFreeSumma
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
    {
		if ( getContractId() <= 0 )
			throw new BGIllegalArgumentException();

		Contract contract = ContractDao.getContract( con, getContractId() );
		if ( contract == null )
			throw new BGMessageException( "Договор с кодом " + getContractId() + " не найден!" );

		BalanceUtils bu = new BalanceUtils( con );

		Element row = createElement( rootNode, "free" );

		// Unlike the debt-sums action, no setting here switches mode 0 contracts over to
		// getBalance.
		if (contract.getBalanceMode() == 0) {
			// для кредитных договоров считаем, что нет ДЗ, а только КЗ
			row.setAttribute( "amount", Utils.formatBigDecimalSumm( bu.getSaldo( new Date(), contract.getId() ) ) );
		}
		else {
			row.setAttribute( "amount", Utils.formatBigDecimalSumm( bu.getBalance( LocalDate.now(), contract.getId()) ) );
		}

		bu.close();
    }
}
