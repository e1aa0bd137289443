/*
 * Reads and writes rows of the contract_charge table through one connection given at construction,
 * and maps each row to a Charge via getChargeFromRs. getChargeList builds its filter from the
 * contract set returned by ContractUtils plus an optional type and date bounds. Its shorter
 * overloads fill in defaults. updateCharge inserts or updates depending on the charge id, and
 * getTypeTitleMap reads the titles of charge types.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

@Deprecated
public class ChargeManager
{
	/**
	 * The connection is never closed here; the caller owns its lifetime.
	 */
	private Connection con;

	public ChargeManager( Connection con )
	{
		this.con = con;
	}

	public Charge getChargeById( int id ) throws SQLException
	{
		// Stays null when no row has the given id.
		Charge result = null;
		String query = "SELECT * FROM contract_charge WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() ) {
				if(rs.next()) {
					result = getChargeFromRs( rs );
				}
			}
		}
		return result;
	}
	
	public List<Charge> getChargeList( int contractId, int chargeTypeId, Period period, int members ) throws SQLException
	{
		List<Charge> result = new ArrayList<Charge>();
		
		// members is passed through unchanged. A null string means there are no contracts to
		// query, so an empty list is returned.
		String cidsStr = ContractUtils.getCidsStringForQuery( contractId, members, con );
		
		if(cidsStr == null) {
			return result;
		}
		
		Date dateFrom = null;
		Date dateTo = null;
		if(period != null) {
			dateFrom = period.getDateFrom();
			dateTo = period.getDateTo();
		}
		
		String query = "SELECT c.id, c.cid, c.comment, c.dt, c.pt, c.summa, c.uid, c.lm"
		+ " FROM contract_charge c"
		+ " WHERE c.cid IN(" + cidsStr + ")";
		// Each optional condition adds one placeholder that is bound below in the same order, so
		// both blocks must change together. For example, type 5 with a period that has only an end
		// date gives "c.pt=? AND c.dt <= ?", bound as 5 at index 1 and the end date at index 2.
		if(chargeTypeId > 0) {
			query += " AND c.pt=?";
		}
		if(dateFrom != null) {
			query += " AND c.dt >= ?";
		}
		if( dateTo != null ) {
			query += " AND c.dt <= ?";
		}
		query += " ORDER BY dt";
		try( PreparedStatement ps = con.prepareStatement(query)) {
			int index = 1;
			if(chargeTypeId > 0) {
				ps.setInt( index++, chargeTypeId );
			}
			if(dateFrom != null) {
				ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateFrom ) );
			}
			if( dateTo != null ) {
				ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateTo ) );
			}
			try( ResultSet rs = ps.executeQuery() ) {
				while( rs.next() ) {
					result.add( getChargeFromRs( rs ) );
				}
			}
		}
		return result;
	}
	
	/**
	 * Uses 1 for members, the same value the other short overloads pass.
	 */
	public List<Charge> getChargeList( int contractId, int chargeTypeId, Period period ) throws SQLException
	{
		return getChargeList( contractId, chargeTypeId, period, 1 );
	}
	
	/**
	 * Passes -1 as the type, which skips the type filter, and no period.
	 */
	public List<Charge> getChargeList( int contractId ) throws SQLException
	{
		return getChargeList( contractId, -1 );
	}
	
	public List<Charge> getChargeList( int contractId, int chargeTypeId ) throws SQLException
	{
		return getChargeList( contractId, chargeTypeId, null, 1 );
	}
	
	public void deleteCharge( int id ) throws SQLException
	{
		String query = "DELETE FROM contract_charge WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}


	public void updateCharge( Charge charge ) throws BGException
	{
			if( charge == null )
			{
				throw new BGException( "Charge is null!" );
			}
			try
			{
				// An id of zero or below marks a new charge. After the insert, the generated key
				// is written back into the charge, so a later call with the same object updates
				// that row.
				boolean isInsert = charge.getId() <= 0;
				String query = isInsert ? "INSERT INTO contract_charge (dt, cid, pt, uid, summa, comment) VALUES (?, ?, ?, ?, ?, ?)" : "UPDATE contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
				try( PreparedStatement ps = isInsert ? con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(query)) {
					int index = 1;
					ps.setDate( index++, TimeUtils.convertDateToSqlDate( charge.getDate() ) );
					ps.setInt( index++, charge.getContractId() );
					ps.setInt( index++, charge.getTypeId() );
					ps.setInt( index++, charge.getUserId() );
					ps.setBigDecimal( index++, charge.getSum() );
					ps.setString( index++, charge.getComment() );
					if( !isInsert )
					{
						// The id is bound last, matching the WHERE placeholder that follows the
						// six column values.
						ps.setInt( index++, charge.getId() );
					}
					ps.executeUpdate();
					if( isInsert )
					{
						charge.setId( ServerUtils.lastInsertId( ps ) );
					}
				}
			}
			catch( SQLException ex )
			{
				// Database errors are wrapped, so BGException is the only checked exception
				// callers see.
				throw new BGException( ex );
			}
	}
	
	public Map<Integer, String> getTypeTitleMap() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		String query = "SELECT id,title FROM contract_charge_types";
		try( PreparedStatement ps = con.prepareStatement(query)) {
			try( ResultSet rs =  ps.executeQuery() ) {
				while( rs.next() ) {
					map.put( rs.getInt("id"), rs.getString("title") );
				}
			}
		} catch( SQLException e ) {
			// On a database error the stack trace is printed, and the titles read so far are
			// returned, possibly none.
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Reads columns by name, so a query must return id, cid, comment, dt, pt, summa, uid and lm.
	 * The list query selects exactly these.
	 */
	private Charge getChargeFromRs( ResultSet rs ) throws SQLException
	{
		return new Charge()
			.setId( rs.getInt( "id" ) )
			.setContractId( rs.getInt( "cid" ) )
			.setComment( rs.getString( "comment" ) )
			.setDate( rs.getDate( "dt" ) )
			.setTypeId( rs.getInt( "pt" ) )
			.setSum( rs.getBigDecimal( "summa" ) )
			.setUserId( rs.getInt( "uid" ) )
			.setTimeChange( rs.getTimestamp( "lm" ) );
	}
}
