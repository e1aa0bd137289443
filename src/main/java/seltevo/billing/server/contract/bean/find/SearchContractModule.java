package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Модуль поиска договоров.
 */
public abstract class SearchContractModule 
{
	// количество найденных записей (для ограничения)
	protected static final int MAX_SELECT = 10;
	
	
	public abstract String getName();
	
	
	/**
	 * Находит договоры по заданному значению
	 * @param con
	 * @param search
	 * @param param
	 * @param date
	 * @return
	 */
	public abstract List<Contract> findContracts(Connection con, SearchContract search, String param, Date date);

	
	/**
	 * Добавляет к запросу условие в зависимости от типа сравнения
	 * @param compareType тип сравнения
	 * @param column имя колонки (левой части выражения)
	 * @return
	 */
	protected String addWhereQuery(int compareType, String column)
	{
		// Every fragment starts with " AND " so it can follow an existing WHERE condition. The
		// column is inserted as given and exactly one placeholder is added.
		String result = " AND " + column;
		
		// compareType 2 gives LIKE and 3 gives REGEXP. Any other value, including 1, gives plain
		// equality.
		switch (compareType)
		{
			case 2: result += " LIKE ?"; break; // like
			case 3: result += " REGEXP ?"; break; // regexp
			default: result += "=?"; // exactly or both
		}
		
		return result;
	}


	/**
	 * Добавляет к запросу начальную конструкцию
	 * @return
	 */
	protected String addContractSelectPart()
	{
		// DISTINCT stops joins in subclasses from returning the same contract more than once. The
		// column order id, title, comment is what extractContracts reads by index.
		return "SELECT DISTINCT contract.id, contract.title, contract.comment FROM contract ";
	}
	
	
	/**
	 * Выбирает и обрабатываем результаты из запроса
	 * @param query
	 * @param patternTitle
	 * @param con
	 * @param param
	 * @return
	 */
	protected List<Contract> extractContracts(Connection con, String query, String param, String patternTitle)
	{
		final List<Contract> result = new ArrayList<>();
		
		// Binding order must match the query text. The search value is always placeholder 1. The
		// title pattern is placeholder 2, and only when it is non-empty, the same condition under
		// which addContractTitleRegexpFilter adds its REGEXP.
		try (final PreparedStatement ps=con.prepareStatement(query))
		{
			int index=1;
			ps.setString(index++, param);
			// если имеется, то добавляем шаблон для названия договора
			if (patternTitle != null && !patternTitle.isEmpty())
				ps.setString(index++, patternTitle);
			
			try (final ResultSet rs=ps.executeQuery())
			{
				while (rs.next())
				{
					final Contract contract = new Contract()
						.setId(rs.getInt(1))
						.setTitle(rs.getString(2))
						.setComment(rs.getString(3));
						
					result.add(contract);
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are not rethrown. The caller gets the rows collected before the failure,
			// possibly none.
			ex.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Общий фрагмент запроса для определения договоров
	 * @param search
	 * @param sqlDate
	 * @return
	 */
	protected String addContractFilter(SearchContract search, String sqlDate)
	{
		// Starts without a leading AND so it can go directly after WHERE. A groups value of 0
		// means no group restriction.
		String result = " contract.del=0 ";
		
		// учитываем срок действия договора
		if (search.isContractPeriodCheck())
			result += " AND contract.date1<='" + sqlDate + "' AND (contract.date2 IS NULL OR '" + sqlDate + "'<=contract.date2) ";
		
		// поиск в нужных группах
		if (search.getGroups() != 0)
			result += " AND contract.gr&" + search.getGroups() + ">0";
	
		return result;
	}
	
	
	/**
	 * Фильтрация по заданному периоду времени
	 * @param tableName
	 * @param sqlDate текущий период
	 * @return
	 */
	protected String addDateFilter(String tableName, String sqlDate)
	{
		// Uses the default period columns date1 and date2.
		return addDateFilter(tableName, sqlDate, "date1", "date2");
	}
	
	
	/**
	 * Фильтрация по заданному периоду времени
	 * @param tableName таблица, к которой добавляется фильтр
	 * @param sqlDate текущий период
	 * @param dateField1 имя поля с началом периода
	 * @param dateField2 имя поля с концом периода
	 * @return
	 */
	protected String addDateFilter(String tableName, String sqlDate,
		String dateField1, String dateField2)
	{
		// рассчитываем правильное наименование полей периода (учитывая псевдонимы таблиц)
		final String fullColumn1 = tableName + "." + dateField1;
		final String fullColumn2 = tableName + "." + dateField2;
		// A null bound counts as open, and both bounds are inclusive. A row with date1 null and
		// date2 equal to sqlDate still matches.
		return " AND (" + fullColumn1 + " IS NULL OR " + fullColumn1 + "<='" + sqlDate + "') AND ("
			+ fullColumn2 + " IS NULL OR '" + sqlDate + "'<=" + fullColumn2 + ")";
	}

	
	/**
	 * Добавляет к запросу конструкцию для ограничения по паттерну
	 * и ограничения количеству выводимых записей
	 * @param search
	 * @return
	 */
	protected String addLimitAndTitleRegexpFilter(SearchContract search)
	{
		// LIMIT has to be the last clause, so this fragment closes the query and caps the result
		// at MAX_SELECT (10) rows.
		return addContractTitleRegexpFilter(search)
			+ " LIMIT " + MAX_SELECT;
	}
	
	
	/**
	 * Добавляет, в случае наличия паттерна, конструкцию для 
	 * поиска по имени договора
	 * @param search
	 * @return
	 */
	private String addContractTitleRegexpFilter(SearchContract search)
	{
		// The column is unqualified, so queries that join another table with a title column must
		// not use this.
		if (search.getPatternTitle() != null && !search.getPatternTitle().isEmpty())
		 return " AND title REGEXP ? ";
		
		return "";
	}
}
