/*
 * Reads and writes rows of the source table for one JDBC connection, turning each row into a
 * Source through getSourceFromRs. updateSource chooses INSERT or UPDATE from the id, the
 * getSourceList overloads filter by module and, optionally, by a date range, a single date or a
 * list of ids, and getSource and deleteSource work on one id. Every method except the id-list
 * lookup prints and swallows SQL errors, so callers get an empty list, null or silence instead of
 * an exception.
 */
package seltevo.billing.server.load.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class SourceManager
{
	/**
	 * Supplied by the caller and never closed here, so the caller owns its lifetime and
	 * transaction state.
	 */
	private Connection con;
	
	public SourceManager( Connection con)
	{
		this.con = con;
	}
	
	public void updateSource( Source source)
	{
		try{
			// An id of zero or less marks a source that is not yet stored; after the insert the
			// generated key read through ServerUtils.lastInsertId is written back, so a second
			// call on the same object updates instead of inserting again. If the insert fails, the
			// id stays at zero or less.
			if( source.getId() <= 0){
		        final String query = "INSERT INTO source ( title, date1, date2, comment, source_type,"+
		        		" host_or_dir, user, pswd, config, mid )"+
		        		" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
		        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS)) {
		            ps.setString( 1, source.getTitle());
		            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( source.getDate1()));
		            ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( source.getDate2()));
		            ps.setString( 4, source.getComment());
		            ps.setInt( 5, source.getType());
		            ps.setString( 6, source.getHostOrDir());
		            ps.setString( 7, source.getUser());
		            ps.setString( 8, source.getPswd());
		            ps.setString( 9, source.getConfig());
		            ps.setInt( 10, source.getModuleId());
		            ps.executeUpdate();
		            source.setId( ServerUtils.lastInsertId( ps));
		        }
			}
			else{
				// Unlike the insert, mid is not in the SET list, so an update never moves a source
				// to another module.
				final String query = "UPDATE source set title=?, date1=?, date2=?,"+
						" comment=?, source_type=?, host_or_dir=?, user=?, pswd=?, config=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query)){
					ps.setString( 1, source.getTitle());
		            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( source.getDate1()));
		            ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( source.getDate2()));
		            ps.setString( 4, source.getComment());
		            ps.setInt( 5, source.getType());
		            ps.setString( 6, source.getHostOrDir());
		            ps.setString( 7, source.getUser());
		            ps.setString( 8, source.getPswd());
		            ps.setString( 9, source.getConfig());
		            ps.setInt( 10, source.getId());
		            ps.executeUpdate();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every source of the module sorted by title, with no date filter; an empty list also
	 * results from a query error.
	 */
	public List<Source> getSourceList( int moduleId)
	{
		List<Source> result = new ArrayList<Source>();
		final String query = "SELECT * FROM source WHERE mid=? ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query)){
			ps.setInt(1, moduleId);
			try( ResultSet rs = ps.executeQuery()){
				while( rs.next()){
					result.add( getSourceFromRs(rs));
				}
			}
		}
		catch( Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Keeps sources whose validity overlaps the period: date1 must be strictly before dateTo and
	 * date2 on or after dateFrom, and a null bound is open. Example: a source with date1 on the
	 * 10th and no date2 matches a period from the 1st to the 31st, because the 10th is before the
	 * 31st. Both dates must be non-null, or building java.sql.Date throws before any query runs.
	 */
	public List<Source> getSourceList( int moduleId, java.util.Date dateFrom, java.util.Date dateTo)
	{
        List<Source> result = new ArrayList<Source>();
        final String query = "SELECT * FROM source WHERE mid=? AND ( isNull(date1) OR date1<? ) AND ( isNull(date2) OR date2>=? ) ORDER BY title";
        try( PreparedStatement ps = con.prepareStatement( query)) {
            ps.setInt(1, moduleId);
            ps.setDate(2, new java.sql.Date( dateTo.getTime()));
            ps.setDate(3, new java.sql.Date( dateFrom.getTime()));
            try( ResultSet rs = ps.executeQuery()) {
                while( rs.next()) {
                    result.add( getSourceFromRs( rs));
                }
            }
        }
        catch( Exception e){
            e.printStackTrace();
        }
        return result;
    }

	
	public List<Source> getSourceList( int moduleId, Calendar date)
	{
		List<Source> result = new ArrayList<Source>();
		String query = "SELECT * FROM source WHERE mid=? ";
        // A null date drops the date filter, so the method returns all sources of the module; the
        // result has no ORDER BY, so rows come in whatever order the database returns.
        if( date != null){
            query += "AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
        }
		try( PreparedStatement ps = con.prepareStatement( query)){
			ps.setInt(1, moduleId);
			// Parameters 2 and 3 exist only when the date clause was appended, so this check must
			// match the one above.
			if( date != null) {
	            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
	            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
			}
			try( ResultSet rs = ps.executeQuery()){
				while( rs.next()){
					result.add( getSourceFromRs(rs));
				}
			}
		}
		catch( Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike the other lookups, this one lets SQLException reach the caller.
	 */
	public List<Source> getSourceList( int moduleId, int type, Calendar date, String idList) throws SQLException
	{
		List<Source> result = new ArrayList<Source>();
		// в IN попадают только числовые коды
		StringBuilder ids = new StringBuilder();
		if( idList != null){
			for( String token : idList.split( ",")){
				token = token.trim();
				// Only tokens that are plain, optionally negative integers reach the IN list; for
				// example "3, x, -2,7" becomes "3,-2,7".
				if( token.matches( "-?\\d+")){
					if( ids.length() > 0){
						ids.append( ",");
					}
					ids.append( token);
				}
			}
		}
		// With no usable id the method returns an empty list without querying, since an empty IN
		// clause would not be valid SQL.
		if( ids.length() == 0){
			return result;
		}
		String query = "SELECT * FROM source WHERE mid=? AND source_type=?" +
				" AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) AND id IN ( "+ ids +")";
		try( PreparedStatement ps = con.prepareStatement( query)){
			ps.setInt(1, moduleId);
			ps.setInt(2, type);
			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
            ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date));
			try( ResultSet rs = ps.executeQuery()){
				while( rs.next()){
					result.add( getSourceFromRs(rs));
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null both when no row has the id and when the query fails.
	 */
	public Source getSource( int id)
	{
		Source result = null;
		final String query = "SELECT * FROM source WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query)){
			ps.setInt(1, id);
			try( ResultSet rs = ps.executeQuery()){
				if( rs.next())
					result = getSourceFromRs(rs);
			}
		}
		catch( Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public void deleteSource( int id)
	{
		final String query = "DELETE FROM source WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query)){
			ps.setInt(1, id);
			ps.executeUpdate();
		}
		catch( Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps one row by column name onto a new Source through the chained setters, which each return
	 * the same object.
	 */
	private Source getSourceFromRs( ResultSet rs) throws SQLException
	{
		return new Source()
			.setId( rs.getInt( "id"))
			.setModuleId( rs.getInt( "mid"))
			.setTitle( rs.getString( "title"))
			.setComment( rs.getString( "comment"))
			.setType( rs.getInt( "source_type"))
			.setHostOrDir( rs.getString( "host_or_dir"))
			.setUser( rs.getString( "user"))
			.setPswd( rs.getString( "pswd"))
			.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1")))
			.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2")))
			.setConfig( rs.getString( "config"));
	}
}
