/*
 * Stores a contract's tariff group in contract_tariff_group. Unlike the base DAO's id-keyed calls,
 * the overridden delete and get here take a contract id. updateImpl clears the contract's rows and
 * inserts at most one new row, so after an update a contract has at most one group row.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.common.TimeUtils;

public class ContractTariffGroupDao
	extends AbstractIdDao<ContractTariffGroup>
{
	public ContractTariffGroupDao( Connection con )
	{
		super( con, "contract_tariff_group" );
	}

	/**
	 * Without a date, all rows of the contract come back ordered by date1. With a date, only rows
	 * in force on it, both bounds inclusive, with NULL as an open bound.
	 */
	public List<ContractTariffGroup> list( int contractId, Date date ) throws SQLException
	{
		if (date == null)
			return super.list( "cid=?", "date1", contractId );
		else
		{
			java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( date );
			return super.list( "cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)", "date1", contractId, sqlDate, sqlDate );
		}
	}

	@Override
	protected ContractTariffGroup getFromRS( ResultSet rs )
		throws SQLException
	{
		return new ContractTariffGroup()
			.setId( rs.getInt( "id" ) )
			.setContractId( rs.getInt( "cid" ) )
			.setTariffGroupId( rs.getInt( "gid" ) );
	}

	@Override
	protected void updateImpl( ContractTariffGroup contractTariffGroup )
		throws SQLException
	{
		Objects.requireNonNull( contractTariffGroup, "contractTariffGroup must be not null" );
		deleteImpl(contractTariffGroup.getContractId());
		// A group id of 0 or less just clears the contract's group without inserting a
		// replacement.
		if (contractTariffGroup.getTariffGroupId() > 0) {
			try (PreparedStatement psInsert = con.prepareStatement( "INSERT INTO " + tableName + " SET gid=?, cid=?"))
			{
				psInsert.setInt(1, contractTariffGroup.getTariffGroupId());
				psInsert.setInt(2, contractTariffGroup.getContractId());
				psInsert.executeUpdate();
			}
		}
	}

	/**
	 * The argument is a contract id, and every row of that contract is deleted. Returns the number
	 * of rows removed.
	 */
	@Override
	protected int deleteImpl( int contractId ) throws SQLException
	{
		String query = "DELETE FROM " + tableName + " WHERE cid=?";

		try( PreparedStatement psDelete = con.prepareStatement( query ) )
		{
			psDelete.setInt(1, contractId );
			return psDelete.executeUpdate();
		}
	}

	/**
	 * Keyed by contract id. Returns the first row in force on the database's current date, or null
	 * if none is.
	 */
	@Override
	protected ContractTariffGroup getImpl( int contractId ) throws SQLException
	{
		ContractTariffGroup result = null;
		String query = "SELECT * FROM "+tableName+" WHERE cid=? AND ( date1 is null OR date1 <= curdate() ) AND ( date2 is null OR date2 >= curdate() )";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt(1, contractId);
			try( ResultSet rs = ps.executeQuery() )
			{
				if ( rs.next() )
					result = getFromRS( rs );
			}
		}
		return result;
	}
}
