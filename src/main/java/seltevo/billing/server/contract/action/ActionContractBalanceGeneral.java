/*
 * Renders the monthly balance grid of the contract between the "date1" and "date2" request
 * parameters. It loads monthly balances from BalanceDao and writes one row per month with named
 * columns. The same five values that the base class's balance(Period) spreads over five rows per
 * month go into one row here.
 */
package seltevo.billing.server.contract.action;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Шахматка лицевого счета
 */
public class ActionContractBalanceGeneral
	extends ActionContractBalanceBase
{
	@Override
	public void doAction()
	throws SQLException, BGException
	{
		String date1 = getParameter("date1");
		String date2 = getParameter("date2");
		// Both parameters must be in dd.MM.yyyy format; they are parsed to Calendars and turned
		// into a Period inside balance().
		this.balance(TimeUtils.parseCalendar(date1, "dd.MM.yyyy"), TimeUtils.parseCalendar(date2, "dd.MM.yyyy"));
	}

	/**
	 * @param d1
	 * @param d2
	 */
	protected void balance(Calendar d1, Calendar d2)
	throws SQLException
	{
		// This overload takes two Calendars, so it sits beside the inherited balance(Period)
		// methods rather than replacing them.
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		List<ContractBalance> list = new BalanceDao(con).getContractBalanceList(getContractId(), new Period(d1.getTime(), d2.getTime()));

		for (ContractBalance balance : list)
		{
			// The 1-based month becomes an index into monthNames; for example month 12 gives
			// monthNames[11], and out-of-range values are shown as "-".
			int mm = balance.getMonth()-1;
			String date = ((mm >= 0 && mm < TimeUtils.monthNames.length) ? TimeUtils.monthNames[mm] : "-")+" "+balance.getYear();

			Element row = createElement(data, "row");
			row.setAttribute("month", date);
			row.setAttribute("input_balance", Utils.formatBigDecimalSumm(balance.getIncomingSaldo()));
			row.setAttribute("charge", Utils.formatBigDecimalSumm(balance.getCharges()));
			row.setAttribute("account", Utils.formatBigDecimalSumm(balance.getAccounts()));
			row.setAttribute("payment", Utils.formatBigDecimalSumm(balance.getPayments()));
			row.setAttribute("output_balance", Utils.formatBigDecimalSumm(balance.toBalance()));
		}

		// Totals are taken from the last month in the list, with zero when no months were
		// returned.
		table.setAttribute("summa1", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getIncomingSaldo() : BigDecimal.ZERO));
		table.setAttribute("summa2", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getCharges() : BigDecimal.ZERO));
		table.setAttribute("summa3", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getAccounts() : BigDecimal.ZERO));
		table.setAttribute("summa4", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getPayments() : BigDecimal.ZERO));
		table.setAttribute("summa5", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).toBalance() : BigDecimal.ZERO));
	}
}
