package ru.seltevo.bgbilling.kernel.admin.errorlog.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.PeriodicProcessErrorMessage;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Диспетчер ошибок при переобсчете.
 */
public class PeriodicErrorManager extends BGLogger {
	/** Максимальное количество сохраняемых ошибок. */
	private int maxErrors;

	/** Фактическое выявленное количество ошибок. */
	private int counter = 0;

	/** Сообщение об ошибках */
	private PeriodicProcessErrorMessage errorMessage;

	private Connection con;

	/**
	 * Конструктор.
	 *
	 * @param con - подключение к БД
	 */
	public PeriodicErrorManager(Connection con) {
		// The connection is borrowed from the caller and never closed here; every query in this
		// class runs on it.
		this.con = con;
		// Default cap of 10 saved errors, kept when no setup or module setup is available during
		// initErrorMessage.
		maxErrors = 10;
	}

	/**
	 *  Производит инициализацию сообщения об ошибках.
	 * Данный метод должен вызываться перед вызовом методов addErrorToList.
	 *
	 * @param moduleId - идентификатор модуля
	 * @param moduleName - название модуля
	 * @param marker - маркер ошибки.
	 * @param calcDate - дата обсчета.
	 * @param maxErrorParam - ключ параметра в ModuleSetup, который возвращает число, характеризующее сколько всего ошибок можно добавить в сообщение.
	 */
	public void initErrorMessage(int moduleId, String moduleName, String marker, Date calcDate, ParameterMapKey  maxErrorParam) {
		String title = "Лог ошибок при переобсчете модуля " + moduleName + " (moduleId=" + moduleId + ")";
		errorMessage = new PeriodicProcessErrorMessage(calcDate, marker, title, "");

		Setup setup = Setup.getSetup();
		if (setup != null) {
			ModuleSetup moduleSetup = setup.getModuleSetup(moduleId);
			if (moduleSetup != null) {
				// The cap comes from the module setup key; whatever getInt returns for a missing
				// key becomes the cap.
				this.maxErrors = moduleSetup.getInt(maxErrorParam);
			}
		}
	}

	/**
	 * Увеличивает счетчик ошибок и возвращает признак, что достигнут лимит ошибок.
	 *
	 * @return counter >= maxErrors
	 */
	public boolean isCapReached() {
		// The counter grows on every call, so counting continues past the cap and getCounter
		// reports all errors found, not only the saved ones.
		counter++;
		// при переобсчете нужно посчитать все сообщения об ошибке, однако в журнал добавить определенное количество
		return counter >= maxErrors;
	}

	/**
	 * Добавляет в сообщение ошибку.
	 *
	 * @param errorSubj - тема ошибки
	 * @param errorText - текст ошибки
	 */
	public void addErrorToList(String errorSubj, String errorText) {
		// A separator goes in only between entries, so the first entry starts the text with no
		// leading rule.
		if(Utils.notBlankString(errorMessage.getText())) {
			errorMessage.addText("\n\n-----------------------------------------------------\n\n");
		}

		errorMessage.addText(errorSubj + "\n" + errorText);
	}

	/**
	 * Добавляет в сообщение отладочную ошибку с трейсом.
	 *
	 * @param errorSubj - тема ошибки
	 * @param errorText - текст ошибки
	 * @param ex - исключение с трейсом
	 */
	public void addErrorToList(String errorSubj, String errorText, Exception ex) {
		// Subject and text are written first, then the exception line and one "at" line per stack
		// frame, matching a printed stack trace.
		addErrorToList(errorSubj, errorText);

		// записываем "exception" - исключение
		errorMessage.addText("\n" + ex.toString());
		StackTraceElement[] trace = ex.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			errorMessage.addText("\n\tat " + trace[i]);
		}
	}

	/**
	 * Возвращает количество зарегистрировнных ошибок.
	 *
	 * @return counter
	 */
	public int getCounter() {
		return counter;
	}

	/**
	 * Записывает накопленное сообщение об ошибках в журнал, если ошибки были.
	 */
	public void processErrors() {
		// The counter only changes through isCapReached, so callers that add errors without
		// calling it get nothing stored.
		if(counter == 0) { // Если весь обсчет прошел нормально, ничего не записываем в лог.
			return;
		}

		// With cap 10 and 25 errors counted, the note says 10 of 25 were added to the log.
		if (counter >= maxErrors) {
			errorMessage.addText("\n\nВнимание! При данном обсчете было зарегистрировано большое " +
			"число ошибок. В журнал было добавлено " + maxErrors + " записей из " + counter + " выявленных.");
		}

		// Everything is stored as one row; a failure is only logged and not rethrown, so the
		// caller cannot tell the write failed.
		final String sqlQuery = "INSERT INTO periodic_errors SET calc_date=?, subject=?, text=?, marker=?, reg_time=?";
		try(PreparedStatement ps = con.prepareStatement(sqlQuery)) {
			ps.setDate(1, TimeUtils.convertDateToSqlDate(errorMessage.getMonth()));
			ps.setString(2, errorMessage.getSubject());
			ps.setString(3, errorMessage.getText());
			ps.setString(4, errorMessage.getMarker());
			// setDate stores only the date part of the registration time, dropping the time of
			// day.
			ps.setDate(5, TimeUtils.convertDateToSqlDate(errorMessage.getRegistrationTime()));
			ps.executeUpdate();
		} catch(Exception ex) {
			logError(ex);
		}
	}

	/**
	 * Удаляет сообщения с определенным маркером за дату обсчета.
	 * @param marker
	 * @param recalcTime
	 * @throws Exception
	 */
	public void deleteErrorsByMarker(String marker, Date recalcTime) throws Exception {
		// Matching is on the exact calculation date, not the month, so only entries for that day
		// with this marker are removed.
		final String query = "DELETE FROM periodic_errors WHERE marker=? AND calc_date=?";
		try(PreparedStatement ps = con.prepareStatement(query)) {
			ps.setString(1, marker);
			ps.setDate(2, TimeUtils.convertDateToSqlDate(recalcTime));
			ps.executeUpdate();
		}
	}

	/**
	 * Метод полчает сообщения об ошибках.
	 *
	 * @param searchResult - объект для постраничного отображения
	 * @param month - дата
	 */
	public void getErrors(SearchResult<PeriodicProcessErrorMessage> searchResult, Date month, String contains) {
		List<PeriodicProcessErrorMessage> result = searchResult.getList();
		Period regPeriod = searchResult.getPeriod();
		Page page = searchResult.getPage();

		// SQL_CALC_FOUND_ROWS lets foundRows return the total ignoring LIMIT, used for the page
		// count below.
		String sql = "SELECT SQL_CALC_FOUND_ROWS calc_date, marker, subject, text, id, reg_time" +
					" FROM periodic_errors" +
					" WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ";

		if(regPeriod != null) {
			// Both bounds are joined with AND, so a row passes only if both bounds hold; an open
			// (null) bound holds for every row.
			sql += " AND ( reg_time >= IFNULL(?, reg_time) AND reg_time <= IFNULL(?, reg_time) )";
		}

		if(Utils.notBlankString(contains)) {
			sql += " AND ( subject LIKE ? OR text LIKE ? ) ";
		}

		// The LIMIT clause must come last, after all optional filters are appended.
		sql += Page.toSqlLimit(page);

		try(PreparedStatement ps = con.prepareStatement(sql)) {
			// Parameters are bound in the same order the optional clauses were appended; the index
			// skips absent filters.
			int index = 1;
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(month));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(month));

			if(regPeriod != null) {
				ps.setDate(index++, TimeUtils.convertDateToSqlDate(regPeriod.getDateFrom()));
				ps.setDate(index++, TimeUtils.convertDateToSqlDate(regPeriod.getDateTo()));
			}

			if(Utils.notBlankString(contains)) {
				ps.setString(index++, "%" + contains + "%");
				ps.setString(index++, "%" + contains + "%");
			}

			try(ResultSet rs = ps.executeQuery()) {
				while(rs.next()) {
					result.add(readErrorFromRS(rs));
				}
			}
			// Must run on the same connection right after the query so foundRows reads this
			// SELECT's count.
			Page.setRecordCount(page, ServerUtils.foundRows(con));

		} catch(Exception ex) {
			logError(ex);
		}
	}

	/**
	 * Заполняет объект.
	 *
	 * @param rs - результаты запроса
	 * @return {@link PeriodicProcessErrorMessage} - заполненый объект
	 */
	private PeriodicProcessErrorMessage readErrorFromRS(ResultSet rs) throws SQLException {
		// Column positions follow the SELECT column order: calc_date, marker, subject, text, id,
		// reg_time.
		PeriodicProcessErrorMessage message = new PeriodicProcessErrorMessage(
			rs.getDate(1), // calcDate
			rs.getString(2), // marker
			rs.getString(3), // subject
			rs.getString(4));// text
		message.setId(rs.getInt(5));
		message.setRegistrationTime(rs.getDate(6));
		return message;
	}

	/**
	 * Удаляет сообщения по идентификаторам.
	 *
	 * @param ids - идентификаторы
	 * @throws Exception
	 */
	public boolean deleteErrorsByIds(List<Integer> ids) throws Exception {
		// Ids are joined straight into the SQL text; the result is true when at least one row was
		// deleted.
		String sql = "DELETE FROM periodic_errors WHERE id IN (" + Utils.toString(ids) + ")";
		try(PreparedStatement ps = con.prepareStatement(sql)) {
			return ps.executeUpdate() > 0;
		}
	}

	/**
	 * Возвращает количество лог-сообщений.
	 *
	 * @param month - дата
	 * @throws Exception
	 */
	public int getErrorCount(Date month) throws Exception {
		int result = 0;
		// Counts every row in the calendar month of the given date, with no search or period
		// filter.
		String sql = "SELECT COUNT(*)" +
					" FROM periodic_errors" +
					" WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ";

		try(PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setDate(1, TimeUtils.convertDateToSqlDate(month));
			ps.setDate(2, TimeUtils.convertDateToSqlDate(month));

			try(ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					result = rs.getInt(1);
				}
			}
		}
		return result;
	}
}
