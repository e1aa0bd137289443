/*
 * Reads and writes a contract's logon records through a JDBC connection supplied by the caller:
 * successful logons, failed logons, and one per-contract "last logon" row with a counter. The
 * search methods fill a caller's SearchResult with one page of rows and set its total from a
 * second COUNT query that reuses the same filter. The clear methods trim old rows once a contract
 * has too many. Most methods log SQL errors and return, but saveLogonOk and the single-contract
 * search pass exceptions to the caller.
 */
package seltevo.billing.server.contract.dao;

import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.ContractLogonOk;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class LogonDao
	extends BGLogger
{
	private static final String TABLE_CONTRACT_LOGON_OK = "contract_logon_ok";
	private static final String TABLE_CONTRACT_LOGON_LAST = "contract_logon_last";
	private static final String TABLE_CONTRACT_LOGON_ERROR = "contract_logon_error";

	/**
	 * Owned by the caller. Every statement is created on it and closed after use, while the
	 * connection itself stays open.
	 */
	protected Connection con;

	public LogonDao(Connection con)
	{
		this.con= con;
	}
	
	/**
	 * Загружает данные о последнем входе
	 * @param contractId
	 * @return
	 */
	public ContractLogonLast getContractLogonLast(int contractId)
	{
		// Stays null when the contract has no row or when the query fails.
		ContractLogonLast contractLogonLast = null;

		String query = "SELECT * FROM contract_logon_last WHERE cid=?";

		try (PreparedStatement ps=con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			
			try (ResultSet resultSet=ps.executeQuery())
			{
				// If several rows match, each one overwrites the previous, so the last row read
				// wins.
				while (resultSet.next())
					contractLogonLast= new ContractLogonLast()
					.setContractId(resultSet.getInt("cid"))
					.setRemoteIP(resultSet.getString("ip"))
					.setCounter(resultSet.getInt("n"))
					.setDateTime(resultSet.getTimestamp("dt"));
			}
		}
		catch (Exception ex)
		{
			logError(ex);
		}
		
		return contractLogonLast;
	}

	/**
	 * Ищет успешные попытки входа по списку идентификаторов договоров.
	 * @param contractIds
	 * @param searchResult
	 */
	public void searchLogonOk(String contractIds, SearchResult<ContractLogonBase> searchResult)
	{
		// Delegates to the list search, so the same digit-list check on contractIds applies and
		// errors are only logged.
		searchLogon(true, contractIds, searchResult);
	}

	/**
	 * Ищет успешные попытки входа по идентификатору договора.
	 * @param contractId
	 * @param searchResult
	 */
	public void searchLogonOk(int contractId, SearchResult<ContractLogonBase> searchResult)
		throws Exception
	{
		// Unlike the list variant, SQL errors from the single-contract search reach the caller.
		searchLogon(true, contractId, searchResult);
	}

	/**
	 * Ищет провальные попытки входа по списку идентификаторов договоров.
	 * @param contractIds
	 * @param searchResult
	 */
	public void searchLogonError(String contractIds, SearchResult<ContractLogonBase> searchResult)
	{
		searchLogon(false, contractIds, searchResult);
	}

	/**
	 * Ищет провальные попытки входа по идентификатору договора.
	 * @param contractId
	 * @param searchResult
	 */
	public void searchLogonError(int contractId, SearchResult<ContractLogonBase> searchResult)
		throws Exception
	{
		searchLogon(false, contractId, searchResult);
	}

	/**
	 * logonLogRecord is the row count that triggers trimming, and logonLogPeriod is the age in
	 * days beyond which rows are deleted.
	 */
	public void clearLogonOkLog(int contractId, int logonLogRecord, int logonLogPeriod)
	{
		clearLogonLog(true, contractId, logonLogRecord, logonLogPeriod);
	}

	public void clearLogonErrorLog(int contractId, int logonLogRecord, int logonLogPeriod)
	{
		clearLogonLog(false, contractId, logonLogRecord, logonLogPeriod);
	}
	
	/**
	 * Сохраняет данные об успешном входе
	 * @param contractId
	 * @param remoteAddr
	 * @param sessionId
	 * @param user
	 * @throws Exception
	 */
	public void saveLogonOk(int contractId, String remoteAddr, String sessionId, String user)
		throws Exception
	{
		// The timestamp comes from the database clock via now(), not from this JVM. Failures
		// propagate to the caller.
		String query = "INSERT INTO contract_logon_ok ( cid, dt, ip, session_id, user ) VALUES ( ?, now(), ?, ?, ? )";

		try (PreparedStatement ps=con.prepareStatement(query))
		{
			int index= 1;

			ps.setInt(index++, contractId);
			
			ps.setString(index++, remoteAddr);
			ps.setString(index++, sessionId);
			ps.setString(index++, user);
			
			ps.executeUpdate();
		}
	}

	/**
	 * Сохраняет лог о неудачном входе
	 * @param contractId
	 * @param remoteAddr
	 * @param request
	 */
	public void saveLogonError(int contractId, String remoteAddr, HttpServletRequest request)
	{
		// Takes the login from the request's "user" parameter and stores an empty string as the
		// request data.
		saveLogonError(contractId, remoteAddr, request.getParameter("user"), "");
	}

	public void saveLogonError(int contractId, String remoteAddr, String user, String data)
	{
		String query= "INSERT INTO contract_logon_error ( cid, login, dt, ip, error_code, request_data ) VALUES ( ?, ?, now(), ?, ?, ? )";

		try (PreparedStatement ps=con.prepareStatement(query))
		{
			int index= 1;

			ps.setInt(index++, contractId);

			ps.setString(index++, user);

			ps.setString(index++, remoteAddr);
			// Every failure recorded here gets error code 1.
			ps.setInt(index++, 1/*errorCode*/);
			ps.setString(index++, data);

			ps.executeUpdate();
		}
		catch (Exception ex) {
			logError(ex);
		}
	}

	/**
	 * Очищает таблицу журнала входов, удаляя старые записи.
	 * @param okTable
	 * @param contractId
	 */
	protected void clearLogonLog(boolean okTable, int contractId, int logonLogRecord, int logonLogPeriod)
	{
		// okTable picks between the success and error tables. The table name is always one of the
		// two constants, so the concatenated SQL does not depend on input.
		String tableName = okTable ? TABLE_CONTRACT_LOGON_OK : TABLE_CONTRACT_LOGON_ERROR;

		try
		{
			// Stays 0 if the query returns no row, in which case nothing is deleted.
			int count = 0;
			String query = "SELECT COUNT(*) FROM " + tableName + " WHERE cid=?";

			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, contractId);

				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
						count = rs.getInt(1);
				}
			}

			// Deletion starts only once the contract has more than logonLogRecord rows. It then
			// removes every row older than the cutoff, so the remaining count can fall below that
			// limit.
			if (count > logonLogRecord)
			{
				query = "DELETE FROM " + tableName + " WHERE cid=? AND dt<?";

				try (PreparedStatement ps = con.prepareStatement(query))
				{
					ps.setInt(1, contractId);

					// The cutoff is logonLogPeriod days before now. The long constant keeps the
					// product from overflowing int: 30 days gives 2,592,000,000 ms, which is
					// beyond the int range.
					ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() - logonLogPeriod * 86400000L));

					ps.executeUpdate();
				}
			}
		}
		catch (Exception ex) {
			logError(ex);
		}
	}

	/**
	 * Ищет попытки входа по идентификатору договора, с постраничным выводом результата.
	 * @param okTable
	 * @param contractId
	 * @param searchResult
	 */
	protected void searchLogon(boolean okTable, int contractId, SearchResult<ContractLogonBase> searchResult)
		throws Exception
	{
		String tableName = okTable ? TABLE_CONTRACT_LOGON_OK : TABLE_CONTRACT_LOGON_ERROR;

		// A null searchResult makes the call a no-op.
		if (searchResult != null)
		{
			Page page = searchResult.getPage();
			Period period = searchResult.getPeriod();
			// Rows are appended to the caller's list, and nothing clears it first.
			List<ContractLogonBase> list = searchResult.getList();

			String queryWhere = "";
			String query = "SELECT * FROM " + tableName + " WHERE cid=?";

            if (period != null)
            {
				// Both bounds are strict. The upper bound is bound as getNextDay(dateTo) rather
				// than dateTo itself.
				if (period.getDateFrom() != null)
					queryWhere += " AND dt>?";
				if (period.getDateTo() != null)
					queryWhere += " AND dt<?";
			}

            query += queryWhere;
            // Paging applies only to the row query. The count query below reuses queryWhere
            // without it, so the page receives the total number of matching rows.
            query += Page.toSqlLimit(page);

            try (PreparedStatement ps=con.prepareStatement(query))
			{
				// Parameters must be bound in the same order as the conditions were appended: cid,
				// then dateFrom, then dateTo, each only if present.
				int index = 1;

				ps.setInt(index++, contractId);

				if (period != null)
				{
					if (period.getDateFrom() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));

					if (period.getDateTo() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
				}

				try (ResultSet resultSet = ps.executeQuery())
				{
					while (resultSet.next())
					{
						if (okTable)
						{
							// For successful logons, the "user" column is stored as the password
							// type.
							ContractLogonOk contractLogonOk = new ContractLogonOk()
								.setContractId(resultSet.getInt("cid"))
								.setRemoteIP(resultSet.getString("ip"))
								.setSessionId(resultSet.getString("session_id"))
								.setDateTime(resultSet.getTimestamp("dt"))
								.setPasswordType(resultSet.getString("user"));

							list.add(contractLogonOk);
						}
						else
						{
							ContractLogonError contractLogonError = new ContractLogonError()
								.setContractId(resultSet.getInt("cid"))
								.setRemoteIP(resultSet.getString("ip"))
								.setLogin(resultSet.getString("login"))
								.setDateTime(resultSet.getTimestamp("dt"))
								.setErrorCode(resultSet.getInt("error_code"))
								.setRequestData(resultSet.getString("request_data"));

							list.add(contractLogonError);
						}
					}
				}
			}

			// Uses the same filter and the same binding order as the row query, so the total
			// describes the set that paging selects from.
			query = "SELECT COUNT(*) FROM " + tableName + " WHERE cid=?" + queryWhere;

			try (PreparedStatement ps = con.prepareStatement(query))
			{
				int index = 1;

				ps.setInt(index++, contractId);

				if (period != null)
				{
					if (period.getDateFrom() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));

					if (period.getDateTo() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
				}

				try (ResultSet resultSet = ps.executeQuery())
				{
					while (resultSet.next())
						Page.setRecordCount(page, resultSet.getInt(1));
				}
			}
		}
	}

	/**
	 * Ищет попытки входа по списку идентификаторов договоров, с постраничным выводом результата.
	 * @param okTable
	 * @param contractIds
	 * @param searchResult
	 */
	protected void searchLogon(boolean okTable, String contractIds, SearchResult<ContractLogonBase> searchResult)
	{
		String tableName= okTable ? TABLE_CONTRACT_LOGON_OK : TABLE_CONTRACT_LOGON_ERROR;

		if (searchResult != null)
		{
			Page page = searchResult.getPage();
			Period period = searchResult.getPeriod();
			List<ContractLogonBase> list = searchResult.getList();

			try
            {
				int index = 1;
				// "WHERE true" lets every optional condition be appended with a leading AND. The
				// left join keeps log rows with no matching contract, giving them a null title.
				String query = "SELECT t1.*, t2.title FROM " + tableName + " AS t1 LEFT JOIN contract AS t2 ON t1.cid=t2.id WHERE true";
				String queryWhere = "";

				// contractIds is spliced into the SQL only when it is a comma-separated list of
				// digits, such as "12, 15". Anything else, including null or "12;15", drops the
				// contract filter and searches all contracts.
				if (contractIds != null && contractIds.matches("^\\d+(,\\s*\\d+)*$"))
					queryWhere += " AND t1.cid IN ( " + contractIds + " )";

				if (period != null)
				{
					if (period.getDateFrom() != null)
						queryWhere += " AND t1.dt>?";
					if (period.getDateTo() != null)
						queryWhere += " AND t1.dt<?";
				}

				query += queryWhere + Page.toSqlLimit(page);

				try (PreparedStatement ps=con.prepareStatement(query))
				{
					// There is no cid placeholder here, so the first bound value is dateFrom when
					// it is present.
					if (period != null)
					{
						if (period.getDateFrom() != null)
							ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));

						if (period.getDateTo() != null)
							ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
					}

					try (ResultSet resultSet=ps.executeQuery())
					{
						while (resultSet.next())
						{
							if (okTable)
							{
								ContractLogonOk contractLogonOk = new ContractLogonOk()
									.setContractId(resultSet.getInt("t1.cid"))
									.setContractTitle(resultSet.getString("t2.title"))
									.setRemoteIP(resultSet.getString("t1.ip"))
									.setSessionId(resultSet.getString("t1.session_id"))
									.setDateTime(resultSet.getTimestamp("t1.dt"))
									.setPasswordType(resultSet.getString("t1.user"));

								list.add(contractLogonOk);
							}
							else
							{
								ContractLogonError contractLogonError = new ContractLogonError()
									.setContractId(resultSet.getInt("t1.cid"))
									.setContractTitle(resultSet.getString("t2.title"))
									.setRemoteIP(resultSet.getString("t1.ip"))
									.setLogin(resultSet.getString("t1.login"))
									.setDateTime(resultSet.getTimestamp("t1.dt"))
									.setErrorCode(resultSet.getInt("t1.error_code"))
									.setRequestData(resultSet.getString("t1.request_data"));

								list.add(contractLogonError);
							}
						}
					}
				}

				// The index restarts because the count query takes the same parameters. It counts
				// from the log table alone, without the join.
				index = 1;
				query = "SELECT COUNT(*) FROM " + tableName + " AS t1 WHERE true" + queryWhere;

				try (PreparedStatement ps = con.prepareStatement(query))
				{
					if (period != null)
					{
						if (period.getDateFrom() != null)
							ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));

						if (period.getDateTo() != null)
							ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
					}

					try (ResultSet resultSet = ps.executeQuery())
					{
						while (resultSet.next())
							Page.setRecordCount(page, resultSet.getInt(1));
					}
				}
			}
			catch (Exception ex) {
				// A failure in either query is only logged, so the list may already hold rows
				// while the record count stays unset.
				logError(ex);
			}
		}
	}

	/**
	 * Обновление данных о входе
	 * @param contractId
	 * @param n
	 * @param remoteAddr
	 */
	public void updateContractLogonLast(int contractId, int n, String remoteAddr)
	{
		try
		{
			// A non-negative n is added to the stored counter (a stored 3 with n=2 becomes 5). A
			// negative n resets the counter to 0.
			if (n> -1)
			{
				String query= "UPDATE contract_logon_last SET dt=now(), n=n+?, ip=? WHERE cid=?";

				try (PreparedStatement ps=con.prepareStatement(query))
				{
					ps.setInt(1, n);
					ps.setString(2, remoteAddr);
					ps.setInt(3, contractId);

					// No updated row means the contract has no last-logon row yet, so one is
					// inserted with the counter starting at n.
					if (ps.executeUpdate()==0)
					{
						query= "INSERT INTO contract_logon_last ( cid, dt, n, ip ) VALUES ( ?, now(), ?, ? )";

						try (PreparedStatement ps2=con.prepareStatement(query))
						{
							ps2.setInt(1, contractId);
							ps2.setInt(2, n);
							ps2.setString(3, remoteAddr);

							ps2.executeUpdate();
						}
					}
				}
			}
			else
			{
				// The reset also refreshes dt and ip, so the timestamp marks the latest call
				// whether the counter grew or was cleared.
				String query= "UPDATE contract_logon_last SET dt=now(), n=0, ip=? WHERE cid=?";

				try (PreparedStatement ps=con.prepareStatement(query))
				{
					ps.setString(1, remoteAddr);
					ps.setInt(2, contractId);

					// Same update-then-insert pattern, with the new row's counter starting at 0.
					if (ps.executeUpdate()==0)
					{
						query= "INSERT INTO contract_logon_last ( cid, dt, n, ip ) VALUES ( ?, now(), 0, ? )";
						
						try (PreparedStatement ps2=con.prepareStatement(query))
						{
							ps2.setInt(1, contractId);
							ps2.setString(2, remoteAddr);
							ps2.executeUpdate();
						}
					}
				}
			}
		}
		catch (Exception ex) {
			logError(ex);
		}
	}

	/**
	 * Удаляет данные по входу
	 * @param contractId
	 */
	public void deleteContractLogonLast(int contractId)
	{
		// Removes the whole last-logon row, so the next updateContractLogonLast call inserts a
		// fresh one.
		String query = "DELETE FROM contract_logon_last WHERE cid=?";

		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);

			ps.executeUpdate();
		}
		catch (Exception ex) {
			logError(ex);
		}
	}
}
