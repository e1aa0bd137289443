/*
 * Builds a balance detail table for the contract over the requested period, using
 * BalanceService.balanceDetailList with the "availableSum" request flag, which defaults to false.
 * Each item becomes one row with a date, an amount, a comment, a contract title and a type title.
 * The table's total is the last item's sum.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Детализация баланса контракта за период
 */
public class ActionContractBalanceDetail
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		final List<BalanceDetailItem> list = context.getService( BalanceService.class, 0 ).balanceDetailList(
				getContractId(),
				getPeriod(),
				getBooleanParameter( "availableSum", false ) );

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		for( BalanceDetailItem currentBalanceItem : list )
		{
			Element row = createElement(data, "row");

			// Items of type 7 or 8 are labelled by month name and year and show the sum after the
			// change; all other items show their full date and their own sum.
			if( currentBalanceItem.getType() == 7 || currentBalanceItem.getType() == 8 )
			{
				Calendar calendar = TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() );
				row.setAttribute( "date", TimeUtils.monthNames[calendar.get( Calendar.MONTH )] + " " + calendar.get( Calendar.YEAR ) );
				row.setAttribute( "summa", Utils.formatBigDecimalSumm( currentBalanceItem.getSumAfterChange() ) );
			}
			else
			{
				row.setAttribute( "date", TimeUtils.formatDate( currentBalanceItem.getDate() ) );
				row.setAttribute( "summa", Utils.formatBigDecimalSumm( currentBalanceItem.getSum() ) );
			}

			row.setAttribute( "comment", currentBalanceItem.getComment() );
			row.setAttribute( "contractTitle", currentBalanceItem.getContractTitle() );
			row.setAttribute( "type", currentBalanceItem.getTypeTitle() );
		}

		// The total is the last item's getSum(), not the sum of all rows; an empty list writes the
		// literal "0".
		table.setAttribute( "summa", list.size() > 0 ? Utils.formatBigDecimalSumm( list.get( list.size() - 1 ).getSum() ) : "0" );
	}
}
