package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Класс взаимодействия с данными журнала необработанных событий
 */
public class UserRecordLogDao extends AbstractDao<UnregRequestRecord> {

	/**
	 * Таблица
	 */
	private static final String TABLE_UNREGISTRATION = "bgs_request_unregistration";

	/**
	 * Конструктор класса {@link UserRecordLogDao}
	 *
	 * @param con - Подключение к базе данных (не может быть <code>null</code>)
	 */
	public UserRecordLogDao(Connection con) {
		super(con, TABLE_UNREGISTRATION);
	}

	/**
	 * Получение списка журнала не зарегистрированных событий с учётом параметров поиска <code>searchResult</code>
	 *
	 * @param searchResult
	 *            - Параметры поиска (не может быть <code>null</code>)
	 * @throws Exception
	 *             - Если произошла ошибка уровня базы данных
	 */
	public void searchUnregRequestRecordList(SearchResult<UnregRequestRecord> searchResult) throws Exception {
		Objects.requireNonNull(searchResult);
		List<UnregRequestRecord> list = searchResult.getList();
		Page page = searchResult.getPage();
		// SQL_CALC_FOUND_ROWS lets the total be read right after this query on the same
		// connection, ignoring the page limit.
		String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE_UNREGISTRATION + " ORDER BY last_time DESC"
				+ Page.toSqlLimit(page);
		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Rows are appended to the caller's list, so entries already in it are kept.
					list.add(getFromRS(rs));
				}
			}
			// The found-rows count must be read before any other query runs on this connection, or
			// the total is lost.
			Page.setRecordCount(page, ServerUtils.foundRows(con));
		}
	}

	@Override
	protected UnregRequestRecord getFromRS(ResultSet rs) throws SQLException {
		// Any mapping failure is rethrown as SQLException, so callers handle a single exception
		// type.
		try {
			return ormFromResultSet(rs, UnregRequestRecord.class);
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	@Override
	protected void updateImpl(UnregRequestRecord record) throws SQLException {
		Objects.requireNonNull(record);
		boolean update = false;
		String querySet = " SET module_id=?, action=?, service=?, operation=?, contract_id=?, user_id=?, last_time=?";
		// Each null field among action, service and operation drops its condition from the WHERE
		// clause.
		String query = "UPDATE " + TABLE_UNREGISTRATION + querySet + " WHERE true"
				+ (record.getAction() != null ? " AND action=?" : "") + (record.getService() != null ? " AND service=?" : "")
				+ (record.getOperation() != null ? " AND operation=?" : "");
		try (PreparedStatement ps = con.prepareStatement(query)) {
			int index = 1;
			// The seven SET values fill placeholders 1 to 7. The optional WHERE values follow in
			// the same order as they were appended to the query.
			ps.setString(index++, record.getModuleId());
			ps.setString(index++, record.getAction());
			ps.setString(index++, record.getService());
			ps.setString(index++, record.getOperation());
			ps.setInt(index++, record.getContractId());
			ps.setInt(index++, record.getUserId());
			ps.setTimestamp(index++, Timestamp.valueOf(record.getLastTime()));

			if (record.getAction() != null) {
				ps.setString(index++, record.getAction());
			}

			if (record.getService() != null) {
				ps.setString(index++, record.getService());
			}

			if (record.getOperation() != null) {
				ps.setString(index++, record.getOperation());
			}

			update = ps.executeUpdate() > 0;
		}
		// When no row matched, the same values are inserted, so updateImpl acts as an upsert.
		if (!update) {
			query = "INSERT INTO " + TABLE_UNREGISTRATION + querySet;
			try (PreparedStatement ps = con.prepareStatement(query)) {
				int index = 1;
				ps.setString(index++, record.getModuleId());
				ps.setString(index++, record.getAction());
				ps.setString(index++, record.getService());
				ps.setString(index++, record.getOperation());
				ps.setInt(index++, record.getContractId());
				ps.setInt(index++, record.getUserId());
				ps.setTimestamp(index++, Timestamp.valueOf(record.getLastTime()));
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Очистка списка журнала не обработанных событий
	 *
	 * @throws SQLException
	 *             - Если произошла ошибка уровня базы данных
	 */
	public void clearUnregRequestRecordList() throws SQLException {
		String query = "DELETE FROM " + TABLE_UNREGISTRATION;
		try (Statement st = con.createStatement()) {
			st.executeUpdate(query);
		}
	}

	/**
	 * Удаление записи журнала не обработанных событий
	 *
	 * @param record
	 *            - Не обработанные записи
	 * @throws SQLException
	 *             - Если произошла ошибка уровня базы данных
	 */
	public void deleteUnregRequestRecord(UnregRequestRecord record) throws SQLException {
		// Each null field drops its condition. If all four are null, every row is deleted.
		String query = "DELETE FROM " + TABLE_UNREGISTRATION
				+ " WHERE true"
				+ (record.getAction() != null ? " AND action=?" : "")
				+ (record.getModuleId() != null ? " AND module_id=?" : "")
				+ (record.getService() != null ? " AND service=?" : "")
				+ (record.getOperation() != null ? " AND operation=?" : "");
		try (PreparedStatement ps = con.prepareStatement(query)) {
			int index = 1;
			// Values are bound in the order their conditions were appended. Changing one order
			// without the other shifts the parameters.
			if (record.getAction() != null) {
				ps.setString(index++, record.getAction());
			}

			if (record.getModuleId() != null) {
				ps.setString(index++, record.getModuleId());
			}

			if (record.getService() != null) {
				ps.setString(index++, record.getService());
			}

			if (record.getOperation() != null) {
				ps.setString(index++, record.getOperation());
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Очистка не обработанных событий журнала по действиям модуля
	 *
	 * @param recordIds
	 *            - Не обработанные события журнала
	 * @throws SQLException
	 *             - Если произошла ошибка уровня базы данных
	 */
	public void clearUnregRequestActionRecord(List<String> recordIds) throws SQLException
	{
		// module_id and action come from the second and third "_"-separated parts of each id.
		String query = "DELETE FROM " + TABLE_UNREGISTRATION + " WHERE module_id=? AND action=?";
		clearUnregRequestServiceRecord(query, recordIds);
	}

	/**
	 * Очистка не обработанных событий журнала по сервисам
	 *
	 * @param recordIds
	 *            - Не обработанные события журнала
	 * @throws SQLException
	 *             - Если произошла ошибка уровня базы данных
	 */
	public void clearUnregRequestServiceRecord(List<String> recordIds) throws SQLException {

		String query = "DELETE FROM " + TABLE_UNREGISTRATION + " WHERE service=? AND operation=?";
		clearUnregRequestServiceRecord(query, recordIds);
	}

	/**
	 * Each id needs at least three "_"-separated parts, and the first part is ignored. "x_a_b"
	 * binds a, then b. A shorter id throws ArrayIndexOutOfBoundsException after the earlier ids
	 * were already deleted.
	 */
	private void clearUnregRequestServiceRecord(String query, List<String> recordId) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(query)) {
			for (String item : recordId) {
				String[] data = item.split("_");
				int index = 1;
				ps.setString(index++, data[1]);
				ps.setString(index++, data[2]);
				// One delete runs per id, each with its own statement execution. An empty list
				// deletes nothing.
				ps.executeUpdate();
			}
		}
	}
}
