/*
 * Reads and writes contract tariff rows in contract_tariff and their per-contract variable values
 * in contract_tariff_vars, over the JDBC connection handed to the base DAO. getFromRS is the row
 * mapper shared by every list method here. updateImpl inserts or updates depending on whether the
 * bean already has a positive id. Variable rows are keyed by contract_tariff_id, so delete and
 * deleteContractTariffs remove them before the parent rows. In every date filter a NULL date1 or
 * date2 counts as an open bound.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

public class ContractTariffDao extends AbstractIdDao<ContractTariff>
{
	public ContractTariffDao( Connection con )
	{
		super( con, "contract_tariff" );
	}

	/**
	 * A NULL replaced_from comes back as 0 through getInt, which matches updateImpl writing NULL
	 * for any value not above 0, so 0 means "replaces nothing" both ways.
	 */
	@Override
	protected ContractTariff getFromRS( ResultSet rs ) throws SQLException
	{
		return new ContractTariff()
				.setId( rs.getInt( "id" ) )
				.setContractId( rs.getInt( "cid" ) )
				.setPeriod( new Period( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ), TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) ) )
				.setTariffPlanId( rs.getInt( "tpid" ) )
				.setTariffGroupId( rs.getInt( "tariff_group_id" ) )
				.setComment( rs.getString( "comment" ) )
				.setPosition( rs.getInt( "pos" ) )
				.setEntityModuleId( rs.getInt( "emid" ) )
				.setEntityId( rs.getInt( "eid" ) )
				.setReplacedFromContractTariffId( rs.getInt( "replaced_from" ) );
	}

	@Override
	protected void updateImpl( ContractTariff contractTariff ) throws SQLException
	{
		// -1 marks "duplicate check not run"; it stays -1 when the bean replaces nothing, so the
		// check at the insert/update step is skipped.
		int count = -1;
		Objects.requireNonNull( contractTariff );
		// A positive id selects UPDATE with a WHERE on the id; otherwise the same SET list is used
		// as an INSERT.
		boolean update = contractTariff.getId() > 0;

		// At most one contract tariff may replace a given one: count other rows already pointing
		// at the same replaced_from.
		if (contractTariff.getReplacedFromContractTariffId() > 0) {
			// On update the row's own id is excluded so that re-saving an existing replacement
			// does not count against itself.
			String query = "SELECT count(*) FROM " + tableName + " WHERE replaced_from=?" + (update ? " AND id<>?" : "");
			try (PreparedStatement psSelect = con.prepareStatement( query ))
			{
				psSelect.setInt(1, contractTariff.getReplacedFromContractTariffId());
				if (update) {
					psSelect.setInt(2, contractTariff.getId());
				}

				try (ResultSet rs = psSelect.executeQuery()) {
					while( rs.next() ) {
						count = rs.getInt(1);
					}
				}
			}
		}
		String query = sqlCommandAndTable( update ) +
				" SET cid=?, date1=?, date2=?, tpid=?, comment=?, pos=?, emid=?, eid=?, replaced_from=?, tariff_group_id=?" +
				sqlWhereId( update );
		try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
		{
			// Example: the bean has replaced_from 42 and another row already has 42, so count is 1
			// and the exception is thrown before any parameter is bound or anything is written.
			if (count >= 1) {
				throw new SQLException("Дублирование смены тарифа");
			}

			int index = 1;
			ps.setInt( index++, contractTariff.getContractId() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractTariff.getPeriod().getDateFrom() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractTariff.getPeriod().getDateTo() ) );
			ps.setInt( index++, contractTariff.getTariffPlanId() );
			ps.setString( index++, contractTariff.getComment() );
			ps.setInt( index++, contractTariff.getPosition() );
			ps.setInt( index++, contractTariff.getEntityModuleId() );
			ps.setInt( index++, contractTariff.getEntityId() );
			// Stored as NULL rather than 0 when there is no replaced tariff, so the duplicate
			// count above never matches rows that replace nothing.
			psSetIntOrNull(ps, index++, contractTariff.getReplacedFromContractTariffId() > 0 ? contractTariff.getReplacedFromContractTariffId() : null);
			ps.setInt( index++, contractTariff.getTariffGroupId() );

			// index is now one past the last bound parameter and is passed with the bean to the
			// base class, which runs the statement.
			executeUpdate( contractTariff, index, ps );
		}
	}

	/**
	 * Sets the column to NULL, which getFromRS later reads back as 0.
	 */
	public void clearContractTariffReplacedFromId(int contractTariffId) throws SQLException
	{
		String query = "UPDATE " + tableName + " SET replaced_from=null WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			ps.setInt(1, contractTariffId);
			ps.executeUpdate();
		}
	}

	/**
	 * Only cid changes. Variable rows follow automatically because they reference the contract
	 * tariff id, not the contract.
	 */
	public ContractTariff moveContractTariff(int contractTariffId, int toConractId) throws SQLException
	{
		String query = "UPDATE " + tableName + " SET cid=? WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;
			ps.setInt(index++, toConractId);
			ps.setInt(index++, contractTariffId);
			ps.executeUpdate();
		}
		// Re-read after the update so the caller gets the row as stored, with the new contract id.
		return get(contractTariffId);
	}

	/**
	 * Returns every row of the contract, for all entities and whether closed or not, earliest
	 * date1 first.
	 */
	public List<ContractTariff> list( int contractId ) throws SQLException
	{
		List<ContractTariff> result = new ArrayList<ContractTariff>();
		String query = "SELECT * FROM " + tableName  + " WHERE cid=? ORDER BY date1";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;
			ps.setInt( index++, contractId );

			try (ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
					result.add( getFromRS( rs ) );
			}
		}
		return result;
	}

	/**
	 * Passes entity 0/0, so only contract-level rows (emid=0 and eid=0) are returned.
	 */
	public List<ContractTariff> list( int contractId, boolean hiddenClosed ) throws SQLException
	{
		return list( contractId, hiddenClosed, 0, 0 );
	}

	public List<ContractTariff> list( int contractId, boolean hiddenClosed, int entityModuleId, int entityId ) throws SQLException
	{
		List<ContractTariff> result = new ArrayList<ContractTariff>();
		// A non-negative entityModuleId filters on that exact module/entity pair. A negative one
		// falls back to contract-level rows only. Example: entityModuleId -1 gives emid=0 AND
		// eid=0.
		String query = "SELECT * FROM " + tableName
			+ " WHERE cid=? AND "
			+ (entityModuleId >= 0 ? "emid="+entityModuleId+" AND eid="+entityId : "emid=0 AND eid=0")
			+ (hiddenClosed ? " AND !( date2 IS NOT NULL AND date2<? ) " : " ")
			+ "ORDER BY date1";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;
			ps.setInt( index++, contractId );

			if( hiddenClosed )
			{
				// Today is bound only when the date clause above was added, keeping parameter
				// positions in step with the query text.
				ps.setDate( index++, TimeUtils.convertLocalDateToSqlDate( LocalDate.now() ) );
			}

			try (ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
		}
		return result;
	}

	public List<ContractTariff> list( int contractId, LocalDate onDate ) throws SQLException
	{
		return list( contractId, onDate, 0, 0 );
	}

	/**
	 * Returns rows in force on onDate, both bounds inclusive. When the bound date is SQL NULL, the
	 * leading "? IS NULL" lets every row through.
	 */
	public List<ContractTariff> list( int contractId, LocalDate onDate, int entityModuleId, int entityId ) throws SQLException
	{
		List<ContractTariff> result = new ArrayList<ContractTariff>();
		String query = "SELECT * FROM " + tableName
			+ " WHERE cid=? AND "
			+ (entityModuleId >= 0 ? "emid="+entityModuleId+" AND eid="+entityId : "emid=0 AND eid=0")
			+ " AND ( ? IS NULL OR (( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )) ) ORDER BY date1";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;
			// The same date is bound three times, once for each placeholder in the date clause.
			java.sql.Date sqlDate = TimeUtils.convertLocalDateToSqlDate( onDate );

			ps.setInt( index++, contractId );
			ps.setDate( index++, sqlDate );
			ps.setDate( index++, sqlDate );
			ps.setDate( index++, sqlDate );

			try (ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
		}
		return result;
	}

	/**
	 * Works in memory on contract-level rows ordered by date1 and returns the earliest-starting
	 * one covering date, or null. Example: periods 2020-01-01..2020-12-31 and 2021-01-01..open
	 * with date 2021-05-01 give the second.
	 */
	public ContractTariff getFirst(int contractId, LocalDate date)
		throws SQLException
	{
		return list(contractId, false).stream()
				.filter( item -> item.getPeriod() != null )
				.filter( item -> item.getPeriod().getDateFrom() == null || !item.getPeriod().getLocalDateFrom().isAfter (date) )
				.filter( item -> item.getPeriod().getDateTo() == null || !item.getPeriod().getLocalDateTo().isBefore(date))
				.findFirst()
				.orElse( null );
	}

	/**
	 * Variable values go first so no contract_tariff_vars rows are left pointing at a deleted
	 * contract tariff.
	 */
	@Override
	public int delete( int id ) throws SQLException
	{
		String query = "DELETE FROM contract_tariff_vars WHERE contract_tariff_id=?";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		return super.delete( id );
	}

	/**
	 * Returns true if the contract already has the same tariff plan in a period overlapping
	 * date1..date2, where any NULL bound is open. Example: an existing 2021-01-01..2021-06-30 and
	 * a new 2021-06-01..open overlap.
	 */
	public boolean checkDoubleTariffForContract(int contractId, int tpid, LocalDate date1, LocalDate date2) throws SQLException
	{
		String query = "SELECT * FROM "+tableName+" WHERE cid=? AND tpid=? AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR ?<=date2)";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;
			ps.setInt(index++, contractId);
			ps.setInt(index++, tpid);
			// Binding order follows the query: new date2 is compared with the stored date1, then
			// new date1 with the stored date2.
			ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate(date2));
			ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate(date2));
			ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate(date1));
			ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate(date1));
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/**
	 * Lists the variables of the tariff plan, together with the rows whose tariff_id is 0, each
	 * carrying this contract tariff's value if one is stored. Returns an empty list when the
	 * contract tariff does not exist.
	 */
	public List<ContractTariffVar> getContractTariffVars(int contractTariffId) throws SQLException
	{
		ContractTariff contractTariff = get(contractTariffId);
		List<ContractTariffVar> list = new ArrayList<>();
		boolean addContractTariffVar = contractTariff != null;
		if ( !addContractTariffVar )
			return list;
		// The LEFT JOIN keeps variables with no stored value; for those, value is read as null.
		String query = "SELECT * FROM tariff_vars AS tv"
				+ ( addContractTariffVar ? " LEFT JOIN  contract_tariff_vars AS ctv ON ctv.tariff_var_id=tv.id AND ctv.contract_tariff_id=? WHERE tv.tariff_id IN ( ?, 0 )" : "" );
		try( PreparedStatement psSelect = con.prepareStatement( query ) )
		{
			if ( addContractTariffVar )
			{
				psSelect.setInt( 1, contractTariffId );
				psSelect.setInt( 2, contractTariff.getTariffPlanId() );
			}
			try (ResultSet rs = psSelect.executeQuery())
			{
				while (rs.next())
				{
					// When the variable has a top_id and an empty default_value, the
					// parent_default_value column is used. Example: top_id 5, default "" and
					// parent "10" give "10".
					int topId = rs.getInt("top_id");
					String defaultValue = rs.getString("default_value");
					String parentDefaultvalue = rs.getString("parent_default_value");
					TariffVar tariffVar =
						new TariffVar()
							.setId(rs.getInt("id"))
							.setTariffPlanId(rs.getInt("tariff_id"))
							.setType(TariffVarType.getTariffVarTypeByCode(rs.getString("type")))
							.setModuleId(rs.getInt("module_id"))
							.setTitle(rs.getString("title"))
							.setDefaultValue(topId >  0 && defaultValue.isEmpty() ? parentDefaultvalue : defaultValue);

					ContractTariffVar contractTariffVar =
						new ContractTariffVar()
							.setTariffVar(tariffVar)
							.setContractTariffId(contractTariffId);
					if ( addContractTariffVar )
						contractTariffVar.setValue( rs.getString( "value" ) );

					list.add( contractTariffVar );
				}
			}
		}
		return list;
	}

	/**
	 * Looks the variable up by id alone, whatever its tariff plan. Returns null when the contract
	 * tariff or the variable is not found.
	 */
	public ContractTariffVar getContractTariffVar(int contractTariffId, int tariffVarId) throws SQLException
	{

		ContractTariffVar contractTariffVar = null;
		ContractTariff contractTariff = get(contractTariffId);

		if(contractTariff != null)
		{
			String query = "SELECT * FROM tariff_vars AS tv"
				+ " LEFT JOIN  contract_tariff_vars AS ctv ON ctv.tariff_var_id=tv.id AND ctv.contract_tariff_id=?"
				+ " WHERE tv.id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, contractTariffId );
				ps.setInt( 2, tariffVarId );
				try( ResultSet rs = ps.executeQuery() )
				{
					// If several rows come back, the last one read is returned.
					while (rs.next())
					{
						TariffVar tariffVar =
							new TariffVar()
								.setId(rs.getInt("id"))
								.setTariffPlanId(rs.getInt("tariff_id"))
								.setType(TariffVarType.getTariffVarTypeByCode(rs.getString("type")))
								.setModuleId(rs.getInt("module_id"))
								.setTitle(rs.getString("title"))
								.setDefaultValue(rs.getString("default_value"));

						contractTariffVar =
							new ContractTariffVar().setTariffVar(tariffVar).setContractTariffId(contractTariffId)
								.setValue(rs.getString("value"));
					}
				}
			}
		}
		return contractTariffVar;
	}

	/**
	 * Works as an upsert: the UPDATE is tried first, and the INSERT runs only when it changed no
	 * row.
	 */
	public void updateContractTariffVar( ContractTariffVar contractTariffVar ) throws SQLException
	{
		Objects.requireNonNull( contractTariffVar );

		String queryUpdate = "UPDATE contract_tariff_vars SET value=? WHERE tariff_var_id=? AND contract_tariff_id=?";
		String queryInsert = "INSERT INTO contract_tariff_vars SET tariff_var_id=?, contract_tariff_id=?, value=?";

		try( PreparedStatement psUpdate = con.prepareStatement( queryUpdate ) )
		{
			try( PreparedStatement psInsert = con.prepareStatement( queryInsert ) )
			{
				psUpdate.setString( 1, contractTariffVar.getValue() );
				psUpdate.setInt( 2, contractTariffVar.getTariffVar().getId() );
				psUpdate.setInt( 3, contractTariffVar.getContractTariffId() );
				if ( psUpdate.executeUpdate() == 0 )
				{
					psInsert.setInt( 1, contractTariffVar.getTariffVar().getId() );
					psInsert.setInt( 2, contractTariffVar.getContractTariffId() );
					psInsert.setString( 3, contractTariffVar.getValue() );
					psInsert.executeUpdate();
				}
			}
		}
	}

	/**
	 * Removes the stored value for one variable of one contract tariff. The base variable in
	 * tariff_vars is left in place.
	 */
	public void deleteContractTariffVar( ContractTariffVar contractTariffVar ) throws SQLException
	{
		Objects.requireNonNull( contractTariffVar );

		String query = "DELETE FROM contract_tariff_vars WHERE tariff_var_id=? AND contract_tariff_id=?";

		try( PreparedStatement psDelete = con.prepareStatement(query))
		{
			psDelete.setInt(1, contractTariffVar.getTariffVar().getId());
			psDelete.setInt(2, contractTariffVar.getContractTariffId());
			psDelete.executeUpdate();
		}
	}

	/**
	 * Removes every contract tariff of the contract together with its variable values.
	 */
	public void deleteContractTariffs(int contractId) throws SQLException
	{
		// The variable rows are found through a join on the contract tariffs, so this must run
		// while those parent rows still exist.
		String query = "DELETE tv FROM contract_tariff_vars tv JOIN "+tableName+" ct ON ct.id=tv.contract_tariff_id WHERE ct.cid=?";

		try (PreparedStatement psDelete = con.prepareStatement(query))
		{
				psDelete.setInt(1, contractId);
				psDelete.executeUpdate();
		}
		query = "DELETE FROM "+tableName+" WHERE cid=?";
		try (PreparedStatement psDelete = con.prepareStatement(query))
		{
			psDelete.setInt(1, contractId);
			psDelete.executeUpdate();
		}
	}
}
