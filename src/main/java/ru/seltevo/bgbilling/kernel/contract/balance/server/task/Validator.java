/*
 * Checks contract balance consistency on a pooled slave connection and emails a report to a
 * configured recipient. initTask reads the recipient, and executeTask refuses nothing without it.
 * executeTask then runs checkSums on the previous month, checkRests on the current month, and
 * checkErrors on both. Each check appends sections to the shared report builder. The sum and rest
 * checks build fixed-name temporary tables, query them, and drop them again. The mail is sent
 * whether or not problems were found; the subject depends only on whether the report is empty.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.bean.PeriodicErrorManager;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskBalanceValidator;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class Validator
	extends TaskBase
{
	/**
	 * Taken from the pool at the start of executeTask and closed in its finally block; the helpers
	 * receive it as a parameter.
	 */
	private Connection conSlave;
	private String email;
	/**
	 * Shared by all checks; executeTask treats a zero length as "no problems" when choosing the
	 * mail subject and text.
	 */
	private StringBuilder report = new StringBuilder(1000);

	@Override
	public String getDescription()
    {
		return defaultDescription + "Задача валидации (проверки) балансов.";
	}

	@Override
	protected boolean initTask() {
		// A comma-free single value read from task setup and later passed unchanged to
		// setRecipients.
		email = taskSetup.get("email", null);

		if (Utils.isBlankString(email))
		{
			getLogger().error("Param email not defined!");
			// Returning false reports failed initialization, so the task does not proceed without
			// a recipient.
			return false;
		}

		return true;
	}

	@Override
	protected void executeTask()
    {
		conSlave = setup.getDBSlaveConnectionFromPool();
		try {
			// The operating time is the reference point: month keeps it, and prevMonth is moved
			// back one month, so January moves to December of the prior year.
			Calendar date = getOperatingTime();
			Calendar month = (Calendar)date.clone(); // текущий месяц
			Calendar prevMonth = (Calendar)date.clone(); // прошлый месяц
			prevMonth.add(Calendar.MONTH, -1);

			// проверка сумм по кодам договоров между входящим остатком,
			// суммами по договорам и платежам
			int size = report.length();
			// The length snapshot lets the repair hint be appended only when checkSums actually
			// added text.
			checkSums(prevMonth, conSlave);
			if (report.length() != size) {
				report.append("\n\nЕдиничные ошибки расхождения сумм можно решить занесением и удалением фиктивного платежа в месяц с несхождением.");
				report.append("При многократных появлениях подобных ошибок обратитесь к разработчикам.");
			}

			// проверка исходящего остатка с входящим на следующем месяце
			size = report.length();
			// Incoming rests are checked for the current month against the last earlier month that
			// has a balance row.
			checkRests(month, conSlave);
			if (report.length() != size) {
				report.append("\n\nЕдиничные ошибки переноса остатка можно решить занесением и удалением фиктивного платежа в месяц, с которого был неверно перенесен остаток.");
				report.append("При многократных появлениях подобных ошибок обратитесь к разработчикам.");
			}

			size = report.length();
			// Both months are scanned because errors from either can affect the balances checked
			// above.
			checkErrors(prevMonth, conSlave);
			checkErrors(month, conSlave);

			String subject = report.length() == 0 ? "Валидация => ОК" : "Валидация => Ошибки";
			String text = report.length() == 0 ? "Ошибок не обнаружено" : report.toString();
			getLogger().info(subject);
			// A message is sent even on success, so an "OK" mail confirms the task ran.
			new MailMsg(setup).sendMessage(new MailTaskBalanceValidator()
					.setRecipients(email)
					.setSubject( subject )
					.addTextPart( "text", text));
		} catch (Exception ex) {
			// Any failure, SQL or mail, is only logged; since the send comes after all checks, a
			// failed check means no mail.
			logError( ex );
		} finally {
			ServerUtils.closeConnection(conSlave);
		}
	}

	/**
	 * Caps the number of contract ids listed across both sum queries combined, not per query.
	 */
	private static final int MAX_SUM_ERRORS = 200;

	/**
	 * Fixed names let a leftover table from an earlier call on the same session be dropped before
	 * recreation.
	 */
	private static final String PAYMENT_SUM_TABLE = "_validator_payment_sum";
	private static final String PAYMENT_SUB_SUM_TABLE = "_validator_payment_sub_sum";
	private static final String CHARGE_SUM_TABLE = "_validator_charge_sum";
	private static final String CHARGE_SUB_SUM_TABLE = "_validator_charge_sub_sum";
	private static final String ACCOUNT_SUM_TABLE = "_validator_account_sum";
	private static final String ACCOUNT_SUB_SUM_TABLE = "_validator_account_sub_sum";
	private static final String TEMP_BALANCE = "_validator_temp_balance";

	private void checkSums(Calendar month, Connection conSlave)
		throws SQLException
	{
		// Payments and charges are filtered by dt between these inclusive month bounds, while
		// balance and account rows are filtered by the yy/mm columns.
		Date dateFrom = TimeUtils.convertCalendarToSqlDate(TimeUtils.getStartMonth(month));
		Date dateTo = TimeUtils.convertCalendarToSqlDate(TimeUtils.getEndMonth(month));

		int yy = month.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so +1 yields 1..12 to match the mm column.
		int mm = month.get(Calendar.MONTH)+1;

		String query = null;

		// удаление временных таблиц (если остались с предыдущего вызова)
		query = "DROP TABLE IF EXISTS "
			+ PAYMENT_SUM_TABLE
			+ ","+ CHARGE_SUM_TABLE
			+ ","+ ACCOUNT_SUM_TABLE
			+ ","+ PAYMENT_SUB_SUM_TABLE
			+ ","+ CHARGE_SUB_SUM_TABLE
			+ ","+ ACCOUNT_SUB_SUM_TABLE
			+ ","+ TEMP_BALANCE;
		// CREATE TEMPORARY TABLE below would fail if a table with the same name were still
		// present.
		conSlave.createStatement().executeUpdate(query);

		// временная таблица с балансами договоров за месяц
		query = "CREATE TEMPORARY TABLE "+ TEMP_BALANCE
			+ " AS SELECT DISTINCT cid, summa2, summa3, summa4 FROM contract_balance "
			+ "WHERE mm=? AND yy=?";
		// summa2, summa3 and summa4 of the balance are later compared with the payment, account
		// and charge totals respectively.
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setInt(1, mm);
			ps.setInt(2, yy);
			ps.executeUpdate();
		}

		// временная таблица с суммами по оплатам по кодам договоров
		query = "CREATE TEMPORARY TABLE "+ PAYMENT_SUM_TABLE
			+ " AS SELECT DISTINCT cid, SUM(summa) AS summa FROM contract_payment "
			+ "WHERE dt>=? AND dt<=? GROUP BY cid";
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setDate(1, dateFrom);
			ps.setDate(2, dateTo);
			ps.executeUpdate();
		}

		// временная таблица с суммами по оплатам подключаемых услуг у виртуального договора
		query = "CREATE TEMPORARY TABLE "+ PAYMENT_SUB_SUM_TABLE
			+ " AS SELECT DISTINCT contract.scid as cid, SUM(cp.summa) AS summa FROM contract_payment AS cp"
			+ " LEFT JOIN contract ON contract.id=cp.cid"
			+ " WHERE cp.dt>=? AND cp.dt<=?"
			+ " AND contract.scid > 0 AND contract.sub_mode=0"
			+ " GROUP BY contract.scid";
		// Payments of contracts with scid > 0 and sub_mode = 0 are summed under their scid, so
		// these totals attach to the contract that scid points to.
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setDate(1, dateFrom);
			ps.setDate(2, dateTo);
			ps.executeUpdate();
		}

		// временная таблица с суммами по расходам по кодам договоров
		query = "CREATE TEMPORARY TABLE "+ CHARGE_SUM_TABLE
			+ " AS SELECT DISTINCT cid, SUM(summa) AS summa FROM contract_charge "
			+ "WHERE dt>=? AND dt<=? GROUP BY cid";
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setDate(1, dateFrom);
			ps.setDate(2, dateTo);
			ps.executeUpdate();
		}

		// временная таблица с суммами по расходам подключаемых услуг у виртуального договора
		query = "CREATE TEMPORARY TABLE "+ CHARGE_SUB_SUM_TABLE
			+ " AS SELECT DISTINCT contract.scid as cid, SUM(cc.summa) AS summa FROM contract_charge AS cc"
			+ " LEFT JOIN contract ON contract.id=cc.cid"
			+ " WHERE cc.dt>=? AND cc.dt<=?"
			+ " AND contract.scid > 0 AND contract.sub_mode=0"
			+ " GROUP BY contract.scid";
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setDate(1, dateFrom);
			ps.setDate(2, dateTo);
			ps.executeUpdate();
		}

		// временная таблица с суммами наработки по кодам договоров
		query = "CREATE TEMPORARY TABLE "+ ACCOUNT_SUM_TABLE
			+ " AS SELECT DISTINCT cid, SUM( ROUND(summa,2) ) AS summa FROM contract_account "
			+ "WHERE yy=? AND mm=? GROUP BY cid";
		// Each account row is rounded to 2 decimals before summing, so the total is comparable
		// with the stored balance sums.
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setInt(1, yy);
			ps.setInt(2, mm);
			ps.executeUpdate();
		}

		// временная таблица с суммами наработки подключаемых услуг у виртуального договора
		query = "CREATE TEMPORARY TABLE "+ ACCOUNT_SUB_SUM_TABLE
			+ " AS SELECT DISTINCT contract.scid as cid, SUM( ROUND(summa,2) ) AS summa FROM contract_account as ca"
			+ " LEFT JOIN contract ON contract.id=ca.cid"
			+ " WHERE ca.yy=? AND ca.mm=?"
			+ " AND contract.scid > 0 AND contract.sub_mode=0"
			+ " GROUP BY contract.scid";
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setInt(1, yy);
			ps.setInt(2, mm);
			ps.executeUpdate();
		}

		// подсчёт ошибок в договорах
		query = "SELECT contract.id, if (balance.summa2, balance.summa2, 0) as summa2, if (balance.summa3, balance.summa3, 0) as summa3, if (balance.summa4, balance.summa4, 0) as summa4, if (payment.summa, payment.summa, 0) AS payment_summa, if (account.summa, account.summa, 0) AS account_summa, if (charge.summa, charge.summa, 0) AS charge_summa"
			+ " FROM contract"
			+ " LEFT JOIN "+ TEMP_BALANCE +" AS balance ON contract.id=balance.cid"
			+ " LEFT JOIN "+ PAYMENT_SUM_TABLE +" AS payment ON contract.id=payment.cid"
			+ " LEFT JOIN "+ ACCOUNT_SUM_TABLE +" AS account ON contract.id=account.cid"
			+ " LEFT JOIN "+ CHARGE_SUM_TABLE +" AS charge ON contract.id=charge.cid"
			+ " WHERE contract.scid >= 0"
			+ " HAVING (summa2!=payment_summa) OR (summa3!=account_summa) OR (summa4!=charge_summa)"
			+ " LIMIT ?";

		// Counts listed contracts across both queries and decides header, truncation note and
		// remaining LIMIT.
		int cnt = 0;

		// Covers contracts with scid >= 0. A missing LEFT JOIN row yields NULL, which if() turns
		// into 0. For example, a balance summa2 of 100 against payments totalling 90 lists the
		// contract, as does a contract with payments but no balance row.
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setInt(1, MAX_SUM_ERRORS);
			try(ResultSet rs = ps.executeQuery()) {
				while( rs.next() ) {
					if (getLogger().isDebugEnabled())
						getLogger().debug( "Check sums alarm "+ rs.getString(1)+ " "+ rs.getString(2)+ " "
								+ rs.getString(3)+ " "+ rs.getString(4)+ " "+ rs.getString(5)+ " "
								+ rs.getString(6)+ " "+ rs.getString(7) );

					// The header is written only before the first listed id.
					if ((cnt++) == 0) {
						report.append( "\n\nОбнаружены расхождения суммы платежей/расходов/наработки за месяц ");
						report.append( TimeUtils.format(month, "yyyy.MM") );
						report.append( " для следующих кодов договоров:" );
					}

					report.append( "\n" ).append( rs.getString( 1 ) );
					// LIMIT stops the rows at the cap, so the truncation note can appear only
					// once, right after the last id.
					if (cnt == MAX_SUM_ERRORS) {
						report.append( "\nПеречень кодов договоров усечен до "+ MAX_SUM_ERRORS );
					}
				}
			}
		}

		// Runs only while quota remains. It checks contracts with scid = -1, adding to their own
		// totals those of the sub contracts pointing at them.
		if (cnt < MAX_SUM_ERRORS) {
			// подсчёт ошибок в виртуальных договорах с учётом подключаемых услуг
			query = "SELECT contract.id, if (balance.summa2, balance.summa2, 0) as summa2, if (balance.summa3, balance.summa3, 0) as summa3, if (balance.summa4, balance.summa4, 0) as summa4, if (payment.summa, payment.summa, 0) + if (payment_sub.summa, payment_sub.summa, 0) AS payment_summa, if (account.summa, account.summa, 0) + if (account_sub.summa, account_sub.summa, 0) AS account_summa, if (charge.summa, charge.summa, 0) + if (charge_sub.summa, charge_sub.summa, 0) AS charge_summa"
				+ " FROM contract"
				+ " LEFT JOIN "+ TEMP_BALANCE +" AS balance ON contract.id=balance.cid"
				+ " LEFT JOIN "+ PAYMENT_SUM_TABLE +" AS payment ON contract.id=payment.cid"
				+ " LEFT JOIN "+ ACCOUNT_SUM_TABLE +" AS account ON contract.id=account.cid"
				+ " LEFT JOIN "+ CHARGE_SUM_TABLE +" AS charge ON contract.id=charge.cid"
				+ " LEFT JOIN "+ PAYMENT_SUB_SUM_TABLE +" AS payment_sub ON contract.id=payment_sub.cid"
				+ " LEFT JOIN "+ ACCOUNT_SUB_SUM_TABLE +" AS account_sub ON contract.id=account_sub.cid"
				+ " LEFT JOIN "+ CHARGE_SUB_SUM_TABLE +" AS charge_sub ON contract.id=charge_sub.cid"
				+ " WHERE contract.scid = -1"
				+ " HAVING (summa2!=payment_summa) OR (summa3!=account_summa) OR (summa4!=charge_summa)"
				+ " LIMIT ?";
			try(PreparedStatement ps = conSlave.prepareStatement(query)) {
				// Remaining quota: if the first query listed 150 ids, at most 50 more are fetched.
				ps.setInt(1, MAX_SUM_ERRORS - cnt);
				try(ResultSet rs = ps.executeQuery()) {
					while( rs.next() ) {
						if (getLogger().isDebugEnabled())
							getLogger().debug( "Check sums alarm "+ rs.getString(1)+ " "+ rs.getString(2)+ " "
									+ rs.getString(3)+ " "+ rs.getString(4)+ " "+ rs.getString(5)+ " "
									+ rs.getString(6)+ " "+ rs.getString(7) );

						// True only when the first query listed nothing; otherwise these ids
						// continue under the existing header.
						if ((cnt++) == 0) {
							report.append( "\n\nОбнаружены расхождения суммы платежей/расходов/наработки за месяц ");
							report.append( TimeUtils.format(month, "yyyy.MM") );
							report.append( " для следующих кодов договоров:" );
						}

						report.append( "\n" ).append( rs.getString( 1 ) );
						if (cnt == MAX_SUM_ERRORS) {
							report.append( "\nПеречень кодов договоров усечен до "+ MAX_SUM_ERRORS );
						}
					}
				}
			}
		}

		// If an exception occurs above, this drop is skipped, and the DROP at the start of the
		// next call removes the leftovers.
		query = "DROP TABLE IF EXISTS "
			+ PAYMENT_SUM_TABLE
			+ ","+ CHARGE_SUM_TABLE
			+ ","+ ACCOUNT_SUM_TABLE
			+ ","+ PAYMENT_SUB_SUM_TABLE
			+ ","+ CHARGE_SUB_SUM_TABLE
			+ ","+ ACCOUNT_SUB_SUM_TABLE
			+ ","+ TEMP_BALANCE;
		conSlave.createStatement().executeUpdate(query);
	}

	private static final int MAX_REST_ERRORS = 200;

	private static final String BALANCE_DUMP_TABLE = "_validator_balance_dump";

	private void checkRests(Calendar month, Connection conSlave)
		throws SQLException
	{
		int yy = month.get(Calendar.YEAR);
		int mm = month.get(Calendar.MONTH)+1;

		// удаляем таблицу, если она осталась с предыдущего вызова
		String query = "DROP TABLE IF EXISTS "+ BALANCE_DUMP_TABLE;
		// Removes a leftover dump table so the CREATE below does not fail.
		conSlave.createStatement().executeUpdate(query);

		// создаём таблицу последних предшествующих месяцев с балансом по договорам
		query = "CREATE TEMPORARY TABLE "+ BALANCE_DUMP_TABLE
			+ " AS SELECT DISTINCT cid, MAX(yy*12+(mm-1))%12 + 1 AS mm,FLOOR(MAX(yy*12+(mm-1)) / 12) AS yy FROM contract_balance"
			+ " WHERE (yy*12 + mm)<(?*12 + ?) GROUP BY cid";
		// For each contract, picks the latest month strictly before the checked one by encoding
		// yy*12+(mm-1) as one index and decoding the maximum back. For example, yy 2023, mm 11
		// gives 24286; 24286%12+1 = 11 and floor(24286/12) = 2023.
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setInt(1, yy);
			ps.setInt(2, mm);
			ps.executeUpdate();
		}

		// получаем и проверяем балансы по договорам
		query = "SELECT cb.cid, cb.summa1, (cbp.summa1 + cbp.summa2 - cbp.summa3 - cbp.summa4) AS summa_prev"
			+ " FROM contract_balance AS cb"
			+ " INNER JOIN "+ BALANCE_DUMP_TABLE +" AS dump ON cb.cid=dump.cid"
			+ " INNER JOIN contract_balance AS cbp ON cb.cid=cbp.cid AND cbp.yy=dump.yy AND cbp.mm=dump.mm"
			+ " INNER JOIN contract on cb.cid=contract.id"
			+ " WHERE cb.yy=? AND cb.mm=? AND (contract.scid <= 0 OR contract.sub_mode = 1)"
			+ " HAVING cb.summa1!=summa_prev";
		// The incoming rest summa1 must equal the previous row's summa1+summa2-summa3-summa4, e.g.
		// 100+50-30-20 = 100. Inner joins skip contracts with no earlier balance row. Only
		// contracts with scid <= 0 or sub_mode = 1 are checked.
		try(PreparedStatement ps = conSlave.prepareStatement(query)) {
			ps.setInt(1, yy);
			ps.setInt(2, mm);
			int cnt = 0;
			try(ResultSet rs = ps.executeQuery()) {
				while( rs.next() ) {
					// The header precedes the first mismatching contract only.
					if ((cnt++) == 0) {
						report.append("\n\nОбнаружен некорректный входящий остаток на месяц ");
						report.append( TimeUtils.format(month, "yyyy.MM") );
						report.append( " для следующих кодов договоров:" );
					}

					report.append( "\n" ).append( rs.getString( 1 ) );

					if (cnt == MAX_REST_ERRORS) {
						report.append( "\nПеречень кодов договоров усечен до "+ MAX_REST_ERRORS );
					}
				}
			}
		}

		// удаляем временную таблицу
		query = "DROP TABLE IF EXISTS "+ BALANCE_DUMP_TABLE;
		// Dropped after reading so the name is free for the next call.
		conSlave.createStatement().executeUpdate(query);
	}

	private void checkErrors(Calendar month, Connection conSlave) throws Exception {
		// Counts entries in the periodic process error journal for the given month's time.
		PeriodicErrorManager pem = new PeriodicErrorManager(conSlave);
		final int periodicProcessErrors = pem.getErrorCount(month.getTime());
		if (periodicProcessErrors > 0) {
			report.append("\n\nВ журнале ошибок периодических процессов за месяц ");
			report.append( TimeUtils.format(month, "yyyy.MM") );
			report.append( " есть " + periodicProcessErrors + " ошибок.");
			report.append( " Необходимо проанализировать их и устранить причину либо удалить ошибки, если причина уже исправлена.");
		}
		// The per-month log table name is formatted as yyyyMM. It is queried only when the table
		// exists, so months without it add nothing.
		String dataLogErrorTable = "data_log_" + TimeUtils.format(month, "yyyyMM");
		if (ServerUtils.tableExists(conSlave, dataLogErrorTable)) {
			String query = "SELECT COUNT(*) FROM " + dataLogErrorTable;
			try (PreparedStatement ps = conSlave.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
				// COUNT(*) always returns one row, so this section is added only when the count is
				// above 0.
				if (rs.next() && rs.getInt(1) > 0) {
					// Reads the same column already tested above, holding the row count of the log
					// error table.
					int count = rs.getInt(1);
					report.append( "\n\nВ журнале ошибок обработки логов за месяц ");
					report.append( TimeUtils.format(month, "yyyy.MM") );
					report.append( " есть " + count + " ошибок. Необходимо проанализировать их, устранить причину и переобработать логи.");
				}
			}
		}
	}
}
