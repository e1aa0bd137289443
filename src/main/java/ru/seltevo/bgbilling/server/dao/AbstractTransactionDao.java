/*
 * Runs a filtered, paged search over a transaction table joined to the contract table and fills a
 * SearchResult with the page of rows plus the total sum and count. The WHERE part is built once
 * and shared by two statements: a row query with ORDER BY and LIMIT, and an aggregate query
 * without them. Each optional filter adds its placeholder when the query is built, and the binding
 * code must bind the values in that same order. Subclasses can change the row mapping, the summed
 * column and the id and status filters through the protected hooks.
 */
package ru.seltevo.bgbilling.server.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.common.bean.BGAbstractTransaction;
import ru.seltevo.bgbilling.common.bean.SearchParam;
import ru.seltevo.bgbilling.common.bean.emuns.PaymentType;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class AbstractTransactionDao<T extends BGAbstractTransaction> extends AbstractIdDao<T>
{
	/**
	 * Taken from the global Setup at construction, along with the module settings for moduleId.
	 */
	private Setup setup;
	private ModuleSetup moduleSetup;

	/**
	 * Mapping handed to getSQLOrder together with the requested sort keys when the ORDER BY clause
	 * is built.
	 */
	protected Map<String, String> fields;

	public AbstractTransactionDao(Connection con, String tableName, int moduleId)
	{
		super(con, tableName, moduleId);
		this.setup = Setup.getSetup();
		this.moduleSetup = setup.getModuleSetup(moduleId);
	}

	public void searchTransaction(SearchResult<T> searchResult, SearchParam searchParam) throws SQLException
	{
		if (searchResult != null)
		{
			Page page = searchResult.getPage();
			String[] sort = searchResult.getSort();
			PeriodWithTime period = searchResult.getPeriodWithTime();
			List<T> list = searchResult.getList();

			// A null type or NO_SELECT means no filter. Otherwise AUTO binds true and every other
			// type binds false.
			boolean typeFilter = searchParam.getType() != null && PaymentType.NO_SELECT != searchParam.getType();

			// Starting with "WHERE true" lets every optional filter begin with " AND".
			StringBuilder query = new StringBuilder(" FROM ").append(tableName).append(" AS pt ").append("LEFT JOIN contract c ON c.id=pt.contract_id WHERE true");

			if (period != null)
			{
				if (period.getDateFrom() != null)
					query.append(" AND pt.create_date>=?");
				if (period.getDateTo() != null)
					query.append(" AND pt.create_date<?");
			}

			queryId(query, searchParam.getRecordId());
			queryStatus(query, searchParam.getStatus());

			query.append(typeFilter ? " AND pt.autopayment=?" : "");
			// "---" is the value for "no method selected".
			if (searchParam.getMethod() != null && !"---".equals(searchParam.getMethod()))
				query.append(" AND pt.transaction_type=?");
			if (Utils.notBlankString(searchParam.getContractTitle()))
				query.append(" AND c.title LIKE ?");

			// The contract id is written into the SQL as a number, not as a placeholder, so it
			// does not move the binding index.
			if(searchParam.getContractId() > 0)
				query.append(" AND c.id=").append(searchParam.getContractId());

			// ORDER BY and LIMIT go only on this row query; the aggregate query below reuses the
			// bare WHERE part.
			String querySelect = "SELECT pt.*, c.title AS contract_title, c.comment AS contract_comment" + query.toString() + getSQLOrder(sort, fields) + Page.toSqlLimit(page);
			try (PreparedStatement ps = con.prepareStatement(querySelect))
			{
				// Placeholders are numbered from 1 and must be bound in the order the filters were
				// appended above.
				int index = 1;
				if (period != null)
				{
					if (period.getDateFrom() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
					if (period.getDateTo() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
				}
				index = psSetId(ps, index, searchParam.getRecordId());
				index = psSetStatus(ps, index, searchParam.getStatus());
				if (typeFilter)
					ps.setBoolean(index++, PaymentType.AUTO == searchParam.getType());
				if (searchParam.getMethod() != null && !"---".equals(searchParam.getMethod()))
					ps.setString(index++, searchParam.getMethod());
				if (Utils.notBlankString(searchParam.getContractTitle()))
					ps.setString(index++, "%" + searchParam.getContractTitle() + "%");
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						list.add(getFromRS(rs));
					}
				}
			}

			// No paging here, so the sum and count cover every matching row, not just the current
			// page. The values are bound again in the same order as for the row query.
			try (PreparedStatement ps = con.prepareStatement("SELECT SUM(pt." +getTransactionSumColumn()+ "), COUNT(*) " + query.toString()))
			{
				int index = 1;
				if (period != null)
				{
					if (period.getDateFrom() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
					if (period.getDateTo() != null)
						ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(TimeUtils.getNextDay(period.getDateTo())));
				}
				index = psSetId(ps, index, searchParam.getRecordId());
				index = psSetStatus(ps, index, searchParam.getStatus());
				if (typeFilter)
					ps.setBoolean(index++, PaymentType.AUTO == searchParam.getType());
				if (searchParam.getMethod() != null && !"---".equals(searchParam.getMethod()))
					ps.setString(index++, searchParam.getMethod());
				if (Utils.notBlankString(searchParam.getContractTitle()))
					ps.setString(index++, "%" + searchParam.getContractTitle() + "%");
				executeQuerySumPage(ps, searchResult);
			}
		}
	}

	/**
	 * Compares the column label with equals, which is case-sensitive, and returns true at the
	 * first match.
	 */
	protected boolean checkColumn(ResultSetMetaData metaData, String columnName) throws SQLException
	{
		boolean column = false;
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			if (columnName.equals(metaData.getColumnLabel(i)))
			{
				column = true;
				break;
			}
		}
		return column;
	}

	/**
	 * Binds the id only when it is positive, matching queryId, and returns the next free index.
	 */
	protected int psSetId(PreparedStatement ps, int index, int id) throws SQLException
	{
		if (id > 0)
		{
			ps.setInt( index++, id);
		}
		return index;
	}

	/**
	 * Binds only a non-blank status, matching queryStatus, and returns the next free index.
	 */
	protected int psSetStatus(PreparedStatement ps, int index, String status) throws SQLException
	{
		if (Utils.notBlankString(status))
		{
			ps.setString(index++, status);
		}
		return index;
	}

	@Override
	protected T getFromRS(ResultSet rs) throws SQLException
	{
		return null;
	}

	@Override
	protected void updateImpl(T b) throws SQLException
	{

	}

	/**
	 * Column summed in the aggregate query. Override this to total a different column.
	 */
	protected String getTransactionSumColumn(){
		return "sum";
	}

	protected void queryId(StringBuilder query, int id)
	{
		if (id > 0)
		{
			query.append(" AND pt.id=?");
		}
	}

	protected void queryStatus(StringBuilder query, String status)
	{
		if (Utils.notBlankString(status))
		{
			query.append(" AND pt.status=?");
		}
	}

	/**
	 * SUM is SQL NULL when no rows match, so the sum is set only when it is present. The count
	 * always becomes the page's record count.
	 */
	protected void executeQuerySumPage(PreparedStatement ps, SearchResult<T> searchResult) throws SQLException
	{
		try (ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				BigDecimal sum = rs.getBigDecimal(1);
				Optional.ofNullable(sum).ifPresent(bigDecimal -> searchResult.setSum(bigDecimal));
				Page.setRecordCount(searchResult.getPage(), rs.getInt(2));
			}
		}
	}

	protected Setup getSetup()
	{
		return setup;
	}

	protected ModuleSetup getModuleSetup()
	{
		return moduleSetup;
	}
}
