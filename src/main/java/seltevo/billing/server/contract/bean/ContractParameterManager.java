/*
 * Reads, writes and deletes per-contract parameter values across typed tables (contract
 * references, lists, multilists, addresses, phones and others) over a caller-supplied JDBC
 * connection, and appends rows to the matching _log tables when a parameter's history flag is set.
 * A static map shared by all instances caches which parameter ids keep history; it is filled from
 * contract_parameters_pref on a cache miss and dropped by resetParametersHistoryMap. Multilist
 * data has two layers: one item row per chosen value, and a summary row that
 * updateMultiListParameter rebuilds from those items and logs. Renaming a list or multilist value
 * starts a one-thread background task on a pooled connection that re-logs or rebuilds every
 * contract holding that value. Statements made through createPs stay open in psCache until close
 * runs.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@Deprecated
public class ContractParameterManager implements AutoCloseable {

	/**
	 * Shared by every instance. A missing key means the flags have not been loaded yet. The field
	 * is volatile, so the new map that resetParametersHistoryMap installs is visible to other
	 * threads.
	 */
	private static volatile Map<Integer,Boolean> PARAMETERS_HISTORY = new HashMap<Integer, Boolean>();

	/**
	 * Taken from the server context when the object is built. updateListParamLog uses it to look
	 * up list item titles for history rows.
	 */
	private ServerContext context = (ServerContext) ServerContext.get();
	/**
	 * Per-instance cache of parameter preferences, created on first use by getParamPref. Nothing
	 * clears it, so a preference changed in the database later is not seen by this instance.
	 */
	private Map<Integer, ContractParameterPref> parameterIdTypeMap = null;

	/**
	 * Соединение с базой данных.
	 */
	protected Connection con;
	// кеш prepared statements
	private Map<String, PreparedStatement> psCache = new HashMap<>();

	/**
	 * Класс для работы с параметрами договоров
	 * @param con соединение с базой данных
	 */
	public ContractParameterManager(Connection con) {
		// The class never closes this connection; close releases only the cached statements.
		this.con = con;
	}

	public static void resetParametersHistoryMap() {
		// Installs an empty map instead of clearing the old one. The next
		// checkParameterHistoryLogging call for any pid misses and reloads the flags of all
		// parameters.
		PARAMETERS_HISTORY = new HashMap<Integer, Boolean>();
	}

	private boolean checkParameterHistoryLogging(int pid) {
		return checkParameterHistoryLogging(con, pid);
	}

	/**
	 * On a hit, returns the cached flag. On a miss, one query reads every preference row, caches
	 * the flag of every id and returns the flag for pid. A pid with no row returns false and stays
	 * uncached, so each later call for it reloads the whole table. A failed query is printed and
	 * returns false, so no history row is written.
	 */
	private boolean checkParameterHistoryLogging(Connection con, int pid) {
		boolean result = false;
		if (PARAMETERS_HISTORY.containsKey(pid)) {
			result = PARAMETERS_HISTORY.get(pid);
		} else {
			try {
				Map<Integer, Boolean> historyMap = new HashMap<Integer, Boolean>();

				// Example: flags 3 gives 3 & 1 = 1, so history is on; flags 2 gives 0, so it is
				// off.
				try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT id, flags FROM contract_parameters_pref")) {
					while (rs.next()) {
						int id = rs.getInt(1);
						// первый бит флагов - ведение истории
						boolean has = (rs.getInt(2) & 1) > 0;

						// внутри цикла, т.к. иначе надо 2 цикла проходить.
						if (id == pid) {
							result = has;
						}
						historyMap.put(id, has);
					}
				}
				// Merged only after the loop finishes. If reading fails partway, none of the rows
				// already read are cached.
				PARAMETERS_HISTORY.putAll(historyMap);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Задать значение параметра.
	 * @param userId - пользователь, который меняет
	 * @param contractId - ИД договора
	 * @param parameterId - ИД параметра
	 * @param value - значение параметра
	 */
	public void setContractRefParam(int contractId, int parameterId, int value, int userId) throws SQLException {
		// Counts the existing rows, then inserts or updates, so that a history row can depend on
		// whether anything actually changed.
		int foundRows = 0;
		String query = "SELECT count(*) FROM contract_parameter_type_8 WHERE cid=? AND pid=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			int index = 1;
			ps.setInt(index++, contractId);
			ps.setInt(index++, parameterId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					foundRows = rs.getInt(1);
				}
			}
		}

		int changeRows = 0;
		if (foundRows == 0) {
			query = "INSERT INTO contract_parameter_type_8 (cid, pid, val) VALUES (?, ?, ?)";
			try (PreparedStatement ps = con.prepareStatement(query)) {
				int index = 1;
				ps.setInt(index++, contractId);
				ps.setInt(index++, parameterId);
				ps.setInt(index++, value);
				changeRows = ps.executeUpdate();
			}
		} else {
			// NOT(val<=>?) uses MySQL null-safe equality, so the update matches only when the
			// stored value differs. Example: stored 5, new value 5 gives 0 changed rows and no
			// history row; new value 6 gives 1 row and logs 6.
			query = "UPDATE contract_parameter_type_8 SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)";
			try (PreparedStatement ps2 = con.prepareStatement(query)) {
				int index = 1;
				ps2.setInt(index++, value);
				ps2.setInt(index++, contractId);
				ps2.setInt(index++, parameterId);
				ps2.setInt(index++, value);
				changeRows = ps2.executeUpdate();
			}
		}

		// History is written only when a row was inserted or changed and the parameter's history
		// flag is set.
		if (changeRows > 0 && checkParameterHistoryLogging(parameterId)) 
			updateIntegerParamLog(contractId, parameterId, value, userId);
	}

	/**
	 * Значение параметра-ссылки
	 */
	public Integer getContractRefParam(int contractId, int pid) {
		// Returns null both when the contract has no row for pid and when the query fails (the
		// error is only printed), so callers cannot tell the two apart.
		Integer result = null;
		String query = "SELECT val FROM contract_parameter_type_8 WHERE cid=? AND pid=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, contractId);
			ps.setInt(2, pid);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					result = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Мапа id параметра-ссылки: значение.
	 * @param pids коллекция кодов параметров. Если null, то все.
	 */
	public Map<Integer, Integer> getContractRefParamMap(int contractId, Set<Integer> pids) throws SQLException {
		// Every reference row of the contract is read and filtered in Java. Example: rows for pids
		// 3 and 4 with pids = {3} give {3=val}; pids = null keeps both.
		Map<Integer, Integer> result = new HashMap<>();
		String query = "SELECT pid, val FROM contract_parameter_type_8 WHERE cid=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, contractId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int pid = rs.getInt(1);
					if (pids != null && !pids.contains(pid))
						continue;
					result.put(pid, rs.getInt(2));
				}
			}
		}
		return result;
	}

	/**
	 * Обновление таблицы истории параметра целочисленного типа.
	 * @param contractId id договора
	 * @param parameterId id параметра
	 * @param value значение, на которое обновляется параметр
	 */
	private void updateIntegerParamLog(int contractId, int parameterId, Integer value, int userId) {
		// dt_change comes from the database clock. value may be null; deleteContractRefParam
		// passes null to record that the value was removed.
		String query = "INSERT INTO contract_parameter_type_8_log (cid, pid, val, dt_change, user_id) VALUES (?, ?, ?, now(), ?)";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			int index = 1;
			ps.setInt(index++, contractId);
			ps.setInt(index++, parameterId);
			ps.setObject(index++, value);
			ps.setInt(index++, userId);
			ps.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * deleteParameter picks the table from the parameter's type. The null history row is written
	 * only when a row was deleted and history is on for pid.
	 */
	public void deleteContractRefParam(int contractId, int pid, int userId) throws Exception {
		if (deleteParameter(contractId, pid) > 0 && checkParameterHistoryLogging(pid))
			updateIntegerParamLog(contractId, pid, null, userId);
	}

	/**
	 * Groups item rows into one MultiListParamValues per pid. A null or empty pids set returns
	 * every multilist parameter of the contract. SQL errors are wrapped in BGException.
	 */
	public Map<Integer, MultiListParamValues> getMultiListParamValueMap(int contractId, Set<Integer> pids) throws BGException {
		Map<java.lang.Integer, MultiListParamValues> result = new HashMap<>();
		try {
			// The LEFT JOIN keeps item rows that have no matching directory value, such as
			// free-text custom values; their title column is then null.
			String query = "SELECT item.val AS id, val.title AS val, item.custom_value AS custom_value, item.pid AS pid "  +
				"FROM contract_parameter_type_multilist_item AS item " +
				" LEFT JOIN contract_parameter_type_multilist_values AS val on val.id = item.val "  +
				"where item.cid=?";

			if (pids != null && pids.size() != 0) {
				// The ids are written into the SQL text instead of being bound as parameters.
				query += " AND item.pid IN (" + Utils.toString(pids) + ")";
			}
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, contractId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						int pid = rs.getInt("pid");
						// The first row seen for a pid creates its container; later rows for that
						// pid are added to it.
						MultiListParamValues listValues = result.get(pid);
						if (listValues == null) {
							listValues = new MultiListParamValues();
							result.put(pid, listValues);
						}
						listValues.add(getListParamValueFromRs(rs));
					}
				}
			}

			return result;
		} catch (java.sql.SQLException ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Replaces the contract's whole set of items for this parameter: it deletes all items, inserts
	 * one row per value, then rebuilds the summary row and its history. Each failure is only
	 * printed. The inserts are attempted even if the delete failed.
	 */
	public void updateMultiListParameterAndItems(int contractId, int parameterId, MultiListParamValues values, int userId) {
		// удаление старых значений мультисписка
		String query = "DELETE FROM contract_parameter_type_multilist_item WHERE cid=? AND pid=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			int index = 1;
			ps.setInt(index++, contractId);
			ps.setInt(index++, parameterId);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		query = "INSERT INTO contract_parameter_type_multilist_item (cid, pid, val, custom_value) VALUES (?, ?, ?, ?)";

		try (PreparedStatement ps = con.prepareStatement(query)) {
			// добавление новых значений мультисписка
			ps.setInt(1, contractId);
			ps.setInt(2, parameterId);
			for (ListParamValue value : values) {
				ps.setInt(3, value.getId());
				ps.setString(4, value.getCustomValue());
				ps.executeUpdate();
			}
			// Rereads the items from the database so that the summary is built from stored rows
			// with their directory titles, not from the caller's objects.
			values = getMultiListParamValues(contractId, parameterId);
			updateMultiListParameter(con, contractId, parameterId, values, userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Обновление строки в таблице contract_parameter_type_multilist и (при необходимости) таблицы
	 * contract_parameter_type_multilist_log. Актуальное значение параметра для договора.
	 * @param con базовое подключение
	 * @param contractId ид договора
	 * @param pid ид параметра
	 * @param values значения параметра
	 * @param userID ид пользователя
	 */
	public void updateMultiListParameter(Connection con, int contractId, int pid, MultiListParamValues values, int userID) {
		// A non-empty set is written as one summary row using toStringValue. An empty set deletes
		// the summary row and logs null. When history is on, a log row is added on every call,
		// even if the value did not change.
		String val = "";
		try {
			if (values.size() > 0) {
				val = values.toStringValue();
				// REPLACE is MySQL syntax that inserts the row or overwrites an existing row with
				// the same key.
				String query = "REPLACE INTO contract_parameter_type_multilist SET cid=?, pid=?, val=?";
				try (PreparedStatement ps = con.prepareStatement(query)) {
					ps.setInt(1, contractId);
					ps.setInt(2, pid);
					ps.setString(3, val);
					ps.executeUpdate();
				}
			} else {
				String query = "DELETE FROM contract_parameter_type_multilist WHERE cid=? AND pid=?";
				try (PreparedStatement ps = con.prepareStatement(query)) {
					ps.setInt(1, contractId);
					ps.setInt(2, pid);
					ps.executeUpdate();
				}
				val = null;
			}
			// Uses the overload that takes a connection, so background tasks check the flag on
			// their own pooled connection.
			if (checkParameterHistoryLogging(con, pid))
				updateMultiListParamLog(con, contractId, pid, val, userID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Обновление таблицы истории параметра типа "список".
	 * @param contractId id договора
	 * @param pid id параметра
	 * @param value id значения из списка
	 */
	public void updateListParamLog(int contractId, int pid, Integer value, String customValue, int userId) {
		updateListParamLog(con, contractId, pid, value, customValue, userId);
	}

	/**
	 * Stores the value id and a readable title. A null value gives an empty title. Value 0 uses
	 * customValue as the title. Any other value takes its title from the parameter's directory in
	 * the server context, or an empty string if the item is absent. Example: value 0 with
	 * customValue "abc" stores title "abc".
	 */
	private void updateListParamLog(Connection con, int contractId, int pid, Integer value, String customValue, int userId) {
		String query = "INSERT INTO contract_parameter_type_7_log (cid, pid, val, title, dt_change, user_id) VALUES (?, ?, ?, ?, now(), ?)";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			String title = "";
			if (value != null) {
				if (value == 0) {
					title = customValue;
				} else {
					title = Optional
							.ofNullable(context.getDirectory(ContractParameterListItem.class,pid).getDirectoryItem(value))
							.map(a->a.getTitle())
							.orElse("");
				}
			}
			int index = 1;
			ps.setInt(index++, contractId);
			ps.setInt(index++, pid);
			ps.setObject(index++, value);
			ps.setString(index++, title);
			ps.setInt(index++, userId);
			ps.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Обновление таблицы истории параметра - мультисписка.
	 * @param contractId id договора
	 * @param pid id параметра
	 * @param value строка значения параметра
	 */
	public void updateMultiListParamLog(int contractId, int pid, String value, int userId) {
		updateMultiListParamLog(con, contractId, pid, value, userId);
	}

	/**
	 * The insert goes through a pooled connection that is opened and closed on each call, not
	 * through con or the connection passed in.
	 */
	private void updateMultiListParamLog(Connection con, int contractId, int pid, String value, int userId) {
		try (Connection connect = Setup.getSetup().getDBConnectionFromPool()) {
			String query = "INSERT INTO contract_parameter_type_multilist_log (cid, pid, val, dt_change, user_id) VALUES (?, ?, ?, now(), ?)";
			try (PreparedStatement ps = connect.prepareStatement(query)) {
				int index = 1;
				ps.setInt(index++, contractId);
				ps.setInt(index++, pid);
				ps.setObject(index++, value);
				ps.setInt(index++, userId);
				ps.executeUpdate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public List<IdTitle> getListValues(int parameterId) throws BGException {
		return getListValues(parameterId, "contract_parameter_type_7_values");
	}

	public List<IdTitle> getMultiListValues(int parameterId) throws BGException {
		return getListValues(parameterId, "contract_parameter_type_multilist_values");
	}

	/**
	 * tableName is put into the SQL text; the two public wrappers pass only fixed table names.
	 * Rows are ordered by title.
	 */
	private List<IdTitle> getListValues(int parameterId, String tableName) throws BGException {
		List<IdTitle> list = new ArrayList<>();
		try {
			String query = "SELECT id, title FROM " + tableName + " WHERE pid=? ORDER BY title";
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, parameterId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						list.add(new IdTitle(rs.getInt(1), rs.getString(2)));
				}
			}
			return list;
		} catch (java.sql.SQLException ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Возвращает значения списка для списочного параметра договора
	 * @param parameterId - ИД параметра
	 */
	public MultiListParamValues getMultiListParamValues(int contractId, int parameterId) throws SQLException {
		return getMultiListParameterValues(con, contractId, parameterId);
	}

	/**
	 * Uses the same join and column aliases as getMultiListParamValueMap, limited to one
	 * parameter. The result is empty when the contract has no items for it.
	 */
	private MultiListParamValues getMultiListParameterValues(Connection con, int contractId, int pid) throws SQLException {
		MultiListParamValues listValues = new MultiListParamValues();
		String query = "SELECT item.val AS id, val.title AS val, item.custom_value AS custom_value "  +
			"FROM contract_parameter_type_multilist_item AS item " +
			"LEFT JOIN contract_parameter_type_multilist_values AS val on val.id = item.val " +
			"where item.cid=? AND item.pid=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, contractId);
			ps.setInt(2, pid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					listValues.add(getListParamValueFromRs(rs));
				}
			}
		}

		return listValues;
	}

	/**
	 * Relies on the column aliases id, val and custom_value shared by both multilist queries. The
	 * id is read as a string and parsed with Utils.parseInt.
	 */
	private ListParamValue getListParamValueFromRs(ResultSet rs) throws SQLException {
		ListParamValue value = new ListParamValue();
		value.setId(Utils.parseInt(rs.getString("id")));
		value.setValue(rs.getString("val"));
		value.setCustomValue(rs.getString("custom_value"));
		return value;
	}
	
	/**
	 * Обновление значение параметра списка для мультисписка. 
	 * В случае отсутствия - добавляется
	 * @param id - ИД значения (0 - новое)
	 * @param pid - ИД параметра
	 * @param title - значение параметра
	 * @return ИД значения параметра (определенное или только что сохраненное) 
	 */
	public int updateMultiListParameterValue(int id, int pid, String title) throws SQLException {
		// Returns 0 without touching the database when pid is not positive or the title is null or
		// empty.
		if (pid > 0 && title != null && title.length() > 0)
			return updateListValue(id, pid, title,
					"contract_parameter_type_multilist_values");
		return 0;
	}

	/**
	 * Turns every item of parameter pid whose free text equals customValue into a reference to
	 * directory value id, across all contracts, and clears the free text. It then rebuilds the
	 * summary of each contract that now holds id. This includes contracts that already held id
	 * before the update.
	 */
	public void replaceMultiListCustomValues(int id, int pid, String customValue) throws SQLException {
		String query = "UPDATE contract_parameter_type_multilist_item SET val=?, custom_value=? WHERE pid=? AND custom_value=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, id);
			ps.setString(2, "");
			ps.setInt(3, pid);
			ps.setString(4, customValue);
			ps.executeUpdate();
		}
		query = "SELECT cid FROM " + "contract_parameter_type_multilist_item WHERE pid=? AND val=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, pid);
			ps.setInt(2, id);
			try (ResultSet rs = ps.executeQuery()) {
				int contractId = -1;
				while (rs.next()) {
					contractId = rs.getInt(1);
					// User 0 is shown as the server in getParameterHistory.
					updateMultiListParameter(con, contractId, pid,
							getMultiListParamValues(contractId, pid), 0);
				}
			}
		}
	}
	
	/**
	 * Обновление значение параметра списка. В случае отсутствия - добавляется
	 * @param id - ИД значения (0 - новое)
	 * @param pid - ИД параметра
	 * @param title - значение параметра
	 * @return ИД значения параметра (определенное или только что сохраненное) 
	 */
	public int updateListValue(int id, int pid, String title) throws SQLException {
		if (pid > 0 && title != null && title.length() > 0){
			return updateListValue(id, pid, title,
					"contract_parameter_type_7_values");
		}
		return 0;
	}

	/**
	 * Same conversion for single-list rows, but no summary is rebuilt and no history row is
	 * written.
	 */
	public void replaceCustomListValue(int id, int pid, String customValue) throws SQLException {
		String query = "UPDATE contract_parameter_type_7 SET val=?, custom_value=? WHERE pid=? AND custom_value=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, id);
			ps.setString(2, "");
			ps.setInt(3, pid);
			ps.setString(4, customValue);
			ps.executeUpdate();
		}
	}

	/**
	 * With id 0, inserts a new value and returns its generated id. Otherwise it renames the value,
	 * returns the same id, and starts a background pass over the contracts that use it. The method
	 * returns before that pass finishes.
	 */
	private int updateListValue(int id, final int pid, final String title, String tableName) throws SQLException {
		String query = null;
		if (id == 0) {
			query = "INSERT INTO " + tableName + " ( pid, title ) VALUES (?, ?)";
			try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
				ps.setInt(1, pid);
				ps.setString(2, title);
				ps.executeUpdate();
				// Reads the key the database generated for the inserted row.
				id = ServerUtils.lastInsertId(ps);
			}
		} else {
			query = "UPDATE " + tableName + " SET title=? WHERE id=?";
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setString(1, title);
				ps.setInt(2, id);
				ps.executeUpdate();
			}
			// A multilist rename rebuilds the summary strings that embed the title. A list rename
			// writes a new history row for each contract holding the value.
			if (tableName.equals("contract_parameter_type_multilist_values")) {
				updateAllMultiListParamsOnContracts(pid, id);
			} else {
				// id is reassigned above, so it is not effectively final; the anonymous class
				// needs this final copy.
				final int finalId = id;
				// The task reads and writes through its own pooled connection instead of con, because it may
				// still run after the caller is done with con.
				ExecutorService executor = Executors.newFixedThreadPool(1);
				executor.execute(new Runnable() {
					@Override
					public void run() {
						String query = "SELECT cid FROM contract_parameter_type_7 WHERE pid=? AND val=?";
						try (Connection connect = Setup.getSetup().getDBConnectionFromPool();
							 PreparedStatement ps = connect.prepareStatement(query)) {
							ps.setInt(1, pid);
							ps.setInt(2, finalId);
							try (ResultSet rs = ps.executeQuery()) {
								while (rs.next()) {
									// Each contract holding the renamed value gets a log row
									// attributed to user 0. The value id is not 0, so the title
									// comes from the directory lookup.
									updateListParamLog(connect, rs.getInt(1), pid, finalId, title, 0);
								}
							}
						} catch (SQLException exp) {
							exp.printStackTrace();
						}
					}
				});
				executor.shutdown();
			}
		}

		return id;
	}
	
	/**
	 * Runs in the background on a pooled connection. For each contract holding val, it rereads the
	 * items and rebuilds the summary and history through the overloads that take a connection, so
	 * nothing uses con after this method returns.
	 */
	private void updateAllMultiListParamsOnContracts(final int pid, final int val) throws SQLException {
		ExecutorService executor = Executors.newFixedThreadPool(1);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND val=? ";
				try (Connection connect = Setup.getSetup().getDBConnectionFromPool();
					 PreparedStatement ps = connect.prepareStatement(query)) {
					ps.setInt(1, pid);
					ps.setInt(2, val);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							int contractId = rs.getInt(1);
							MultiListParamValues listValues = getMultiListParameterValues(connect, contractId, pid);
							updateMultiListParameter(connect, contractId, pid, listValues, 0);
						}
					}
				} catch (SQLException exp) {
					exp.printStackTrace();
				}
			}
		});
		executor.shutdown();
	}
	
	public boolean checkMultiListValue(int val, int pid) throws SQLException {
		// COUNT always returns one row, so the method returns true exactly when some contract has
		// an item with val for pid.
		String query = "SELECT COUNT(*) FROM contract_parameter_type_multilist_item WHERE pid=? AND val=? ";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, pid);
			ps.setInt(2, val);
			try (ResultSet rs = ps.executeQuery()) {
				int value = 0;
				while (rs.next())
					value = rs.getInt(1);
				return value != 0;
			}
		}
	}
	
	/**
	 * Удаление значение параметра списка. В случае отсутствия - ничего не происходит
	 * @param id - ИД значения
	 */
	public void deleteListValue(int id) throws SQLException {
		deleteListValue(id, "contract_parameter_type_7_values");
	}
	
	/**
	 * Удаление значения мультисписка
	 * @param id - ИД значения
	 */
	public void deleteMultiListValue(int id) throws SQLException {
		deleteListValue(id, "contract_parameter_type_multilist_values");
	}
	
	private void deleteListValue(int id, String tableName) throws SQLException {
		// An id that is zero or negative is ignored. A missing id deletes nothing.
		if ( id > 0 ) {
			String query = "DELETE FROM " + tableName + " WHERE id=?";
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, id);
				ps.executeUpdate();
			}
		}
	}

	public void deleteListCustomValue(String customValue,int pid) throws SQLException {
		// Deletes the list value rows of every contract whose free text matches, without writing
		// history.
		deleteListCustomValue(customValue,pid,"contract_parameter_type_7");
	}


	public void deleteMultiListCustomValue(String customValue, int pid) throws SQLException {
		// The affected contracts are collected before the delete, because afterwards their items
		// no longer match this query.
		String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? AND custom_value=? ";
		List<Integer> contracts = new ArrayList<>();
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, pid);
			ps.setString(2, customValue);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int contractId = rs.getInt(1);
					contracts.add(contractId);
				}
			}
		}

		deleteListCustomValue(customValue, pid, "contract_parameter_type_multilist_item");
		for (Integer cid : contracts) {
			// Each summary is rebuilt from the remaining items and logged as user 0. A contract
			// left with no items loses its summary row.
			updateMultiListParameter(con, cid, pid, getMultiListParamValues(cid, pid), 0);
		}
	}

	private void deleteListCustomValue(String customValue, int pid, String tableName) throws SQLException {
		// tableName is put into the SQL text; both callers pass fixed table names.
		String query = "DELETE FROM " + tableName + " WHERE custom_value=? AND pid=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setString(1, customValue);
			ps.setInt(2, pid);
			ps.executeUpdate();
		}
	}

	public int getMultilistParamId(String title) throws SQLException {
		// Matches the title across all parameters. When several rows match, the first returned is
		// used, and the order is not fixed. Returns -1 when there is no match.
		String query = "SELECT id FROM contract_parameter_type_multilist_values WHERE title = ?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setString(1, title);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}
		return -1;
	}


	/**
	 * @deprecated Возвращает значения списка для списочного параметра договора.
	 * @param parameterId ИД параметра
	 */
	@Deprecated
	public List<IdTitle> getParameterListValues(int parameterId) throws BGException {
		return getListValues(parameterId);
	}

	public Map<Integer, Integer> getAddressCustomParam() {
		Map<Integer, Integer> map = new HashMap<>();

		// Returns pid mapped to the number of address rows whose hid is '0'. A failure is printed,
		// and the rows read so far are returned.
		String sql = "SELECT pid, count(*) FROM contract_parameter_type_2 where hid='0' group by pid";

		try (PreparedStatement ps = con.prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				map.put(rs.getInt("pid"), rs.getInt(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public void deleteParamForContractByType(int parameterTypeId, int contractId) {
		// The table names are taken from the type id. For the two types named below, the item
		// table is also cleared, and the history goes last.
		deleteParamForContract(getTableName(parameterTypeId), contractId);
		// 9 - телефон, 11 - мультисписок
		if (parameterTypeId == 9) {
			deleteParamForContract("contract_parameter_type_phone_item", contractId);
		} else if (parameterTypeId == 11) {
			deleteParamForContract("contract_parameter_type_multilist_item", contractId);
		}

		deleteParamLogForContractByType(parameterTypeId, contractId);
	}

	/**
	 * Удаляет историю параметров заданного типа у договора
	 * @param parameterTypeId - тип параметра
	 * @param contractId - ИД договора
	 */
	public void deleteParamLogForContractByType(int parameterTypeId, int contractId) {
		// Each log table name is its data table name followed by _log.
		deleteParamForContract(getTableName(parameterTypeId)+"_log", contractId);
	}

	/**
	 * Удаление истории параметра
	 * @param parameterId - ИД параметра
	 */
	public void deleteParamLog(int parameterId) throws Exception {
		// Removes the history of this parameter for all contracts. getParamPref throws BGException
		// when the parameter is unknown.
		ContractParameterPrefType pt = getParamPref(parameterId).getType();

		// тип разделитель не имеет таблицы хранения данных
		if (pt == ContractParameterPrefType.TYPE_SEPARATOR)
			return;

		StringBuffer query = new StringBuffer();
		query.append("DELETE FROM ");
		query.append(pt.getTableName());
		query.append("_log WHERE pid=?");

		try (PreparedStatement ps = con.prepareStatement(query.toString())) {
			ps.setInt(1, parameterId);
			ps.executeUpdate();
		}
	}

	private void deleteParamForContract(String tableName, int contractId) {
		// Uses a cached statement that is not closed here; it is reused the next time the same
		// table is cleared. Errors are only printed.
		String query = "DELETE FROM " + tableName + " WHERE cid=?";
		try {
			PreparedStatement ps = createPs(query);
			int index = 1;
			ps.setInt(index++, contractId);
			ps.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The same SQL text always yields the same open statement for this instance.
	 */
	private PreparedStatement createPs(String query) throws SQLException {
		PreparedStatement ps = psCache.get(query);
		if (ps == null) {
			ps = con.prepareStatement(query);
			psCache.put(query, ps);
		}
		return ps;
	}

	/**
	 * Returns the number of rows deleted. For phone parameters the value returned is the count
	 * from the item table delete, which replaces the first count.
	 */
	private int deleteParameter(int contractId, int parameterId) throws Exception {
		int updateRows = 0;
		ContractParameterPrefType pt = getParamPref(parameterId).getType();

		try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + pt.getTableName() + " WHERE cid=? AND pid=?")) {
			ps.setInt(1, contractId);
			ps.setInt(2, parameterId);
			updateRows = ps.executeUpdate();
		}
		if (pt == ContractParameterPrefType.TYPE_PHONE) {
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_parameter_type_phone_item WHERE cid=? AND pid=?")) {
				ps.setInt(1, contractId);
				ps.setInt(2, parameterId);
				updateRows = ps.executeUpdate();
			}
		}
		return updateRows;
	}

	public List<ParameterHistoryEntry> getParameterHistory(int contractId, int parameterId) throws Exception {
		List<ParameterHistoryEntry> result = new ArrayList<ParameterHistoryEntry>();
		
		ContractParameterPrefType pt = getParamPref(parameterId).getType();

		// getValueSelect gives the first column. The LEFT JOIN keeps entries whose user row is
		// missing, so they are still listed.
		String query = "SELECT "+getValueSelect(pt)+", log.dt_change, user.name, user_id  "+
				"FROM "+pt.getTableName()+"_log AS log " + 
				" LEFT JOIN user ON log.user_id=user.id " +
				" WHERE log.cid=? AND log.pid=? " +
				" ORDER BY log.dt_change";
		try {
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, contractId);
				ps.setInt(2, parameterId);
				
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						ParameterHistoryEntry entry = new ParameterHistoryEntry();
						
						entry.setValue(rs.getString(1));
						entry.setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp(2)));
						int userId = rs.getInt(4);
						// Ids -1 and 0 get fixed labels. Another id with no user row shows its
						// number, for example "??? [userId=42]".
						if (userId == -1) {
							entry.setUser("Пользователь");
						} else if (userId == 0) {
							entry.setUser("Сервер");
						} else {
							if (rs.getString(3) == null)
								entry.setUser("??? [userId=" + userId + "]");
							else
								entry.setUser(rs.getString(3));
						}

						result.add(entry);
					}
				}
			}

			return result;
		} catch (Exception ex) {
			throw new BGException(ex);
		}		
	}
	
	public void clearParameterHistory(int contractId, int pid, int parameterTypeId) throws SQLException {
		// The table comes from the type id passed in, not from the parameter's stored preference,
		// so the caller must pass the matching type.
		String query ="DELETE FROM " + getTableName(parameterTypeId) + "_log WHERE cid=? AND pid=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, contractId);
			ps.setInt(2, pid);
			ps.executeUpdate();
		}
	}
	
	public String getTableName(int parameterTypeId) {
		ContractParameterPrefType type = ContractParameterPrefType.getType(parameterTypeId);
		
		return type.getTableName(); 
		
	}

	public void copyContractParams(String where, Map<String, ColumnValue> valuesPairs) {
		// Copies the rows matching the where text from each data table, applying the column
		// overrides in valuesPairs. Log tables are not copied. The first failure skips the
		// remaining tables and is only printed.
		TableCopier copier = new TableCopier(con);
		try {
			copier.copyRecord("contract_parameter_type_1", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_2", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_3", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_4", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_5", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_6", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_7", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_8", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_phone", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_phone_item", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_multilist", where, valuesPairs);
			copier.copyRecord("contract_parameter_type_multilist_item", where, valuesPairs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void searchCustomAddress(SearchResult<String[]> searchResult, int parameterId) throws BGException {
		if (searchResult != null) {
			Page page = searchResult.getPage();
			List<String[]> result = searchResult.getList();
			try {
				// Fills the caller's list with five-element arrays holding cid, address, comment,
				// pid and contract title. A null searchResult does nothing. parameterId is an int,
				// so it is written into the SQL text directly.
				String query = "SELECT SQL_CALC_FOUND_ROWS cid, address, a.comment, pid, contract.title"
					+ " FROM contract_parameter_type_2 AS a"
					+ " LEFT JOIN contract ON contract.id=a.cid"
					+ " WHERE pid=" + parameterId + " AND hid=0"
					+ Page.toSqlLimit(page);

				try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
					while (rs.next()) {
						int index = 0;
						String[] value = new String[5];
						value[index++] = rs.getString("cid");
						value[index++] = rs.getString("address");
						value[index++] = rs.getString("a.comment");
						value[index++] = rs.getString("pid");
						value[index++] = rs.getString("contract.title");
						result.add(value);
					}
				}
				// The found-rows count must be read on the same connection right after the SELECT
				// with SQL_CALC_FOUND_ROWS; it gives the total number of rows without the page
				// limit.
				Page.setRecordCount(page, ServerUtils.foundRows(con));
			} catch (Exception ex) {
				throw new BGException(ex);
			}	
		}
	}

	private String getValueSelect(ContractParameterPrefType parameterType) {
		String title = "log.val as value";
		if (parameterType == ContractParameterPrefType.TYPE_LIST) {
			// List history shows the id and the title. Example: val 5 with a null title gives
			// "[id=5] ".
			title = "concat( '[id=', CAST(log.val AS CHAR), '] ', if (ISNULL(log.title),'',log.title) ) as value";
		}
		return title;
	}

	/**
	 * @deprecated Use {@link #getValuesForPids(Set, int)} instead
	 */
	@Deprecated
	public HashMap<Integer, String> getValuesForPids(List<Integer> pids, int contractId) {
		// Converting to a set drops duplicate ids.
		return getValuesForPids(new HashSet<>(pids), contractId);
	}

	/**
	 * Возвращает отображаемые значения указанных параметров договора
	 */
	public HashMap<Integer, String> getValuesForPids(Set<Integer> pids, int contractId){
		// Returns display strings keyed by pid, in the order the preference DAO lists the
		// parameters; the declared type is HashMap but the object is a LinkedHashMap. Most types
		// come from the contract DAO's attributes. Servicing-person, reference and multilist
		// values are loaded at most once per call. Parameters with no value are left out. A
		// failure is printed and the partial map is returned.
		HashMap<Integer, String> values = new LinkedHashMap<>();
		try (final ContractDao contractDao = new ContractDao(con, 0)) {

			final ContractParameterPrefDao prefDao = new ContractParameterPrefDao(con);

			Map<Integer, EntityAttr> dataType = contractDao.getContractParameters(contractId, pids);

			// These caches stay null until the first parameter of the matching type is handled.
			Map<Integer, Hashtable<String, Integer>> dataType4 = null;
			Map<String, String> directory = null;
			Map<Integer, ContractParamValue> dataType8 = null;
			Map<Integer, MultiListParamValues> dataTypeMultiList = null;

			for (ContractParameterPref pref : prefDao.getContractParameterPrefList(pids)) {

				String value = null;
				switch (pref.getType()) {
					case TYPE_TEXT: {
						EntityAttr strParam = dataType.get(pref.getId());
						value = strParam != null ? ((EntityAttrText) strParam).getValue(): null;
						break;
					}

					case TYPE_ADDRESS: {
						EntityAttr address = dataType.get(pref.getId());
						value = address != null ? ((EntityAttrAddress) address).getTitle() : null;
						break;
					}

					case TYPE_EMAIL: {
						EntityAttr email = dataType.get(pref.getId());
						value = email != null ? ((EntityAttrEmail) email).toString() : null;
						break;
					}
					case TYPE_SERVICING_PERSON: {
						if (dataType4 == null) {
							dataType4 = new HashMap<>();
							// Counts rows per pid and per val2. Example: pid 7 with val2 values
							// "3", "3" and "5" becomes {3=2, 5=1}.
							String query = "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=?";
							try (PreparedStatement ps = con.prepareStatement(query)) {
								ps.setInt(1, contractId);
								try (ResultSet rs = ps.executeQuery()) {
									while (rs.next()) {
										Integer paramId = rs.getInt(1);
										String val2 = rs.getString(3);
										Hashtable<String, Integer> val = dataType4.get(paramId);
										if (val == null) {
											val = new Hashtable<>();
											val.put(val2, 1);
											dataType4.put(paramId, val);
										} else {
											Integer count = val.get(val2);
											val.put(val2, count == null ? 1 : count + 1);
										}
									}
								}
							}
						}
						if (directory == null) {
							directory = new HashMap<>();
							String query = "SELECT id, title FROM contract_parameter_type_4_directory";
							try (PreparedStatement ps = con.prepareStatement(query);
									ResultSet rs = ps.executeQuery()) {
								while (rs.next()) directory.put(rs.getString(1), rs.getString(2));
							}
						}
						// Builds text such as "TitleA: 2; TitleB: 1". Keys without a directory
						// title are skipped. Hashtable iteration order is not defined, so the
						// order of the parts can change.
						Hashtable<String, Integer> val = dataType4.get(pref.getId());
						if (val != null) {
							StringBuilder buf = new StringBuilder();
							for (Map.Entry<String, Integer> ent: val.entrySet()) {
								String title = directory.get(ent.getKey());
								Integer count = ent.getValue();
								if (title != null && count != null) {
									if (buf.length() > 0)
										buf.append("; ");
									buf.append(title).append(": ").append(count);
								}
							}
							value = buf.toString();
						}
						break;
					}
					case TYPE_FLAG: {
						EntityAttr bool = dataType.get(pref.getId());
						value = bool != null ? Utils.booleanToStringInt(((EntityAttrBoolean) bool).getValue()): null;
						break;
					}
					case TYPE_DATE: {
						EntityAttr date = dataType.get(pref.getId());
						value = date != null ? TimeUtils.formatDate(((EntityAttrDate) date).getValue()) : null;
						break;
					}
					case TYPE_LIST: {
						EntityAttr list = dataType.get(pref.getId());
						value = list != null ? ((EntityAttrList) list).toString() : null;
						break;
					}
					case TYPE_CONTRACT_REF: {
						if (dataType8 == null)
							dataType8 = getContractParamValueMap(contractId);
						ContractParamValue param = dataType8.get(pref.getId());
						value = param == null ? null : param.getTitle();
						// When an explicit pid set is given, a missing reference is shown as an
						// empty string, so its key is still present in the result.
						if (value == null && pids != null)
							value = "";
						break;
					}
					case TYPE_PHONE: {
						EntityAttr phone = dataType.get(pref.getId());
						value = phone != null ? ((EntityAttrPhone) phone).toString() : null;
						break;
					}
					case TYPE_MULTILIST: {
						if (dataTypeMultiList == null)
							dataTypeMultiList = getMultiListParamValueMap(contractId, null);
						MultiListParamValues multiListParamValues = dataTypeMultiList.get(pref.getId());
						value = multiListParamValues != null ? multiListParamValues.toStringValue() : null;
						break;
					}

					default:
						break;
				}

				// помещение текста параметра в мапу
				if(value != null)
					values.put(pref.getId(), value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return values;
	}
	
	/**
	 * Возвращает значение указанного параметра в виде строки
	 */
	public String getTextlikeParam(int contractId, int pid) {
		// Returns null without any query when either id is not positive.
		if (contractId <= 0 || pid <= 0)
			return null;

		// The double-brace initializer makes an anonymous HashSet subclass holding only pid.
		HashMap<Integer, String> v = getValuesForPids(
                new HashSet<java.lang.Integer>() {{add(pid); }},
                contractId
        );
		// Returns null when the parameter has no value, or when the lookup failed and was only
		// printed.
		return v.getOrDefault(pid, null);
	}

	public ContractParameterPref getParamPref(int parameterId) throws Exception {
		if (parameterIdTypeMap == null) {
			parameterIdTypeMap = new HashMap<>();
		}

		// Returns the cached preference when there is one; otherwise it loads it once through the
		// DAO and caches it. It throws BGException when the DAO returns null.
		ContractParameterPref result = parameterIdTypeMap.get(parameterId);
		if (result == null) {
			ContractParameterPref pref = new ContractParameterPrefDao(con).get(parameterId);
			if(pref == null )
				throw new BGException("Type parameterId not found!");

			// The assignment inside the put sets result and stores it in the same step.
			parameterIdTypeMap.put(parameterId, result = pref);
		}

		return result;
	}

	public Map<Integer, ContractParamValue> getContractParamValueMap(int contractId) throws BGException {
		Map<java.lang.Integer, ContractParamValue> result = new HashMap<>();
		String query = "SELECT t1.pid, contract.title, contract.comment FROM contract_parameter_type_8 AS t1 LEFT JOIN contract ON contract.id=t1.val WHERE t1.cid=?";

		try {
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, contractId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// The LEFT JOIN gives a null title when the referenced contract is
						// missing, so such rows are skipped along with blank titles.
						if(Utils.notBlankString(rs.getString(2))) {
							ContractParamValue value = new ContractParamValue();
							value.setId(rs.getInt(1));
							value.setTitle(rs.getString(2));
							value.setComment(rs.getString(3));
							result.put(value.getId(), value);
						}
					}
				}
			}
			return result;
		} catch (java.sql.SQLException ex) {
			throw new BGException(ex);
		}
	}

	@Override
	public void close() throws BGException {
		try {
			for (PreparedStatement ps : psCache.values())
				ps.close();
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

}
