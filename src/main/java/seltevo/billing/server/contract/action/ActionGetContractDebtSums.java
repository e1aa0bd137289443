/*
 * Builds a table of debt sums for a contract and its sub-contracts, with one row per contract
 * holding its id, title, comment and a formatted amount. The contract and the sub-contract list
 * come from ContractDao, and all amounts come from one shared BalanceUtils; the try-with-resources
 * closes both. A missing contract raises BGMessageException, and a non-positive contract id raises
 * BGIllegalArgumentException.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.Utils;

/**
 * Получение сумм долга.
 */
@Deprecated
public class ActionGetContractDebtSums
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
    {
		// withsuper defaults to true. When it is false, only the sub-contracts get rows and the
		// requested contract does not.
		boolean withSuper = getBooleanParameter( "withsuper", true );

		if ( getContractId() > 0 )
		{
			try ( ContractDao contractDao = new ContractDao( con, this.userId ) ;
					BalanceUtils bu = new BalanceUtils( con ) )
			{
				Contract contract = contractDao.get( getContractId() );
				if ( contract == null )
					throw new BGMessageException( "Договор с кодом " + getContractId() + " не найден!" );

				Element table = createElement( rootNode, "table" );
				Element data  = createElement( table, "data" );

				if ( withSuper )
					addContract( bu, contract, data );

				// Sub-contracts are fetched whatever withSuper is, so they are listed even when
				// the parent row is skipped.
				List<Contract> subContractList = contractDao.getSubContracts( getContractId(), 1 );
				for ( Contract subContract : subContractList )
					addContract( bu, subContract, data );
			}
		}
		else
			throw new BGIllegalArgumentException();
    }

	/**
	 * Добавляет контракт в список.
	 */
	private void addContract( BalanceUtils bu, Contract contract, Element data )
		throws Exception
	{
		//Для каждого договора нужно отобразить сумму долга
		Element row = createElement( data, "row" );
		row.setAttribute( "cid", String.valueOf( contract.getId() ) );
		row.setAttribute( "title", contract.getTitle());
		row.setAttribute( "comment", contract.getComment() );

		// The setting is read again for each contract. Balance mode 0 with the flag false uses
		// getSaldo at the current moment. Any other mode, or the flag true, uses getBalance for
		// today.
		boolean balanceForCredit = setup.getBoolean( "payment.show.balance.for.credit.contract", false );

		if (contract.getBalanceMode() == 0 && !balanceForCredit) {
			// для кредитных договоров считаем, что нет ДЗ, а только КЗ
			row.setAttribute( "debt", Utils.formatBigDecimalSumm( bu.getSaldo( new Date(), contract.getId() ) ) );
		} else {
			row.setAttribute( "debt", Utils.formatBigDecimalSumm( bu.getBalance( LocalDate.now(), contract.getId()) ) );
		}
	}
}
