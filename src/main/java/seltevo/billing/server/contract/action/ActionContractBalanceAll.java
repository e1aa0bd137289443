/*
 * Builds a month-by-month balance report for the current contract between two dd.MM.yyyy dates.
 * doAction only parses the dates. balance() sets the stylesheet, the contract title and comment
 * and the period attributes, then adds one month element per calendar month from the start month
 * through the end date. Months whose first day falls after the last balance month get zero-filled
 * tables carrying the balance read for that last month. Other months are filled by the balance,
 * account, charge and payment helpers of ActionContractBalanceBase.
 */
package seltevo.billing.server.contract.action;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionContractBalanceAll
		extends ActionContractBalanceBase {
	@Override
	public void doAction()
			throws Exception {
		String date1 = getParameter("date1");
		String date2 = getParameter("date2");
		balance(TimeUtils.parseCalendar(date1, "dd.MM.yyyy"), TimeUtils.parseCalendar(date2, "dd.MM.yyyy"));
	}

	public void balance(Calendar d1, Calendar d2) {
		try {
			try (ContractDao contractDao = new ContractDao(con, userId); BalanceUtils balanceUtils = new BalanceUtils(con)) {
				// Bad input is only logged, and the method returns without an error, leaving the
				// response with no report data.
				if (getContractId() < 0 || d1 == null || d2 == null) {
					getLogger().error("Error in params ActionContractBalanceAll::balance()");
					return;
				}

				String xslUrl = setup.getPathProperty("contract.xslt", null);
				String output = getParameter("output", "html");
				// csv output switches to the csv stylesheet, with a default file name. html keeps
				// contract.xslt, and no xslt attribute is set when that setting is absent.
				if ("csv".equals(output)) {
					xslUrl = setup.getPathProperty("contract.csv.xslt", "contract_balance_print_csv.xsl");
				}

				if (xslUrl != null) {
					rootNode.setAttribute("xslt", xslUrl);
				}

				Contract contract = contractDao.get(getContractId());
				if (contract != null) {
					rootNode.setAttribute("contractTitle", contract.getTitle());
					rootNode.setAttribute("comment", contract.getComment());
				}
				rootNode.setAttribute("date1", TimeUtils.format(d1, "dd.MM.yyyy"));
				rootNode.setAttribute("date2", TimeUtils.format(d2, "dd.MM.yyyy"));

				Date lastMonth = balanceUtils.getLastBalanceMonth(contract);
				// Computed once before the loop and reused for every month past lastMonth.
				String lastOutBalance = Utils.formatBigDecimalSumm(balanceUtils.getBalance(lastMonth, getContractId()));

				// d1, the caller's calendar, is moved to day 1 and advanced one month each pass,
				// so the loop is inclusive: starting on day 15 of month M and ending on day 10 of
				// month M+2 yields months M, M+1 and M+2.
				while (d1.before(d2) || d1.equals(d2)) {
					Element month = createElement(rootNode, "month");
					String mmyy = TimeUtils.monthNames[d1.get(Calendar.MONTH)] + "  " + d1.get(Calendar.YEAR);
					month.setAttribute("title", mmyy);

					Calendar date1 = new GregorianCalendar(d1.get(Calendar.YEAR), d1.get(Calendar.MONTH), 1);
					d1.set(Calendar.DATE, 1);
					// date2 becomes the last day of the month: the first day, plus one month,
					// minus one day.
					Calendar date2 = (Calendar) d1.clone();
					date2.add(Calendar.MONTH, 1);
					date2.set(Calendar.DATE, 1);
					date2.add(Calendar.DAY_OF_YEAR, -1);

					d1.add(Calendar.MONTH, 1);

					Period period = new Period();
					period.setDateFrom(date1.getTime());
					period.setDateTo(date2.getTime());


					// When lastMonth is null, every month goes through the helpers.
					if (lastMonth != null && (lastMonth.compareTo(date1.getTime()) < 0)) {
						Element balance = createElement(month, "balance");
						Element table = createElement(balance, "table");
						table.setAttribute("summa1", lastOutBalance);
						table.setAttribute("summa2", "0.00");
						table.setAttribute("summa3", "0.00");
						table.setAttribute("summa4", "0.00");
						table.setAttribute("summa5", lastOutBalance);

						Element account = createElement(month, "account");
						Element table1 = createElement(account, "table");
						table1.setAttribute("summa", "0.00");

						Element charge = createElement(month, "charge");
						Element table2 = createElement(charge, "table");
						table2.setAttribute("summa", "0.00");

						Element payment = createElement(month, "payment");
						Element table3 = createElement(payment, "table");
						table3.setAttribute("summa", "0.00");
					} else {
						Element balance = createElement(month, "balance");
						balance(balance, period);

						Element account = createElement(month, "account");
						balanceAccount(account, period, contractDao);

						Element charge = createElement(month, "charge");
						balanceCharges(charge, period, contractDao);

						Element payment = createElement(month, "payment");
						balancePayments(payment, period);
					}
				}
			}
		} catch (Exception ex) {
			// Exceptions are rethrown unchecked, since balance() declares none.
			throw new RuntimeException(ex);
		}
	}
}
