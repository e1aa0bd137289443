/*
 * Reads and rewrites the use history of phone numbers in one module table. A row with cid>0 is a
 * contract use over date1..date2, and date_reserve marks a reserve. Every method turns
 * SQLException into BGException. updateResourceUse replaces all rows of one number, so a caller
 * that changes one entry from getResourceUse must pass back the whole list.
 */
package ru.seltevo.bgbilling.modules.voice.server.dao.number;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResourceUse;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * История использования телефонных номеров (таблица voice_number_resource_use_<mid>): периоды
 * использования договорами и резервы.
 */
public class VoiceNumberResourceUseDao
{
    private final Connection con;
    private final String tableName;

    public VoiceNumberResourceUseDao( Connection con, int moduleId )
    {
        this.con = con;
        this.tableName = "voice_number_resource_use_" + moduleId;
    }

    /**
     * Есть ли записи использования у номеров из списка кодов через запятую.
     */
    public boolean wasResourceUsed( String ids )
        throws BGException
    {
        // An id string that yields no integers returns false without a query. Any row, contract
        // use or reserve, counts as use.
        List<Integer> idList = Utils.toIntegerList( ids );
        if( idList.isEmpty() )
        {
            return false;
        }
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE resource_id IN (" + Utils.toString( idList ) + ")";
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            return rs.next() && rs.getInt( 1 ) > 0;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Выходит ли использование номера договором за период [date1, date2] (null date2 - без
     * окончания).
     */
    public boolean checkResourceOutRange( int resourceId, Calendar date1, Calendar date2 )
        throws BGException
    {
        // Counts contract uses that start before date1 or, when date2 is given, have no end or end
        // after date2. With date2 null only the start is checked. Example: for the range day 1 to
        // day 10, a use from day 5 with no end matches the open end, so the result is true.
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE resource_id=? AND cid>0 AND (date1<?"
            + (date2 != null ? " OR date2 IS NULL OR date2>?" : "") + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, resourceId );
            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date1 ) );
            // The third parameter exists only when date2 is given, matching the optional part of
            // the query text.
            if( date2 != null )
            {
                ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date2 ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() && rs.getInt( 1 ) > 0;
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Записи использования номера по порядку (последняя - текущая).
     */
    public List<NumberResourceUse> getResourceUse( int resourceId )
        throws BGException
    {
        List<NumberResourceUse> result = new ArrayList<>();
        // The left join keeps rows without a matching contract, with null title and comment. Rows
        // are sorted by start date, and id breaks ties.
        String query = "SELECT u.*, c.title, c.comment FROM " + tableName + " AS u LEFT JOIN contract AS c ON c.id=u.cid"
            + " WHERE u.resource_id=? ORDER BY u.date1, u.id";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, resourceId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    NumberResourceUse use = new NumberResourceUse();
                    use.setId( rs.getInt( "u.id" ) );
                    use.setResourceId( rs.getInt( "u.resource_id" ) );
                    use.setContractId( rs.getInt( "u.cid" ) );
                    use.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "u.date1" ) ) );
                    use.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "u.date2" ) ) );
                    use.setDateReserve( TimeUtils.convertSqlDateToDate( rs.getDate( "u.date_reserve" ) ) );
                    use.setComment( rs.getString( "u.comment" ) );
                    use.setUserId( rs.getInt( "u.uid" ) );
                    use.setContractTitle( rs.getString( "c.title" ) );
                    use.setContractComment( rs.getString( "c.comment" ) );
                    result.add( use );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Заменяет историю использования номера переданным списком.
     */
    public void updateResourceUse( int resourceId, List<NumberResourceUse> useList )
        throws BGException
    {
        try
        {
            // All rows of the number are deleted before the inserts, so an empty list clears its
            // history.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE resource_id=?" ) )
            {
                ps.setInt( 1, resourceId );
                ps.executeUpdate();
            }
            String query = "INSERT INTO " + tableName + " (resource_id, cid, date1, date2, date_reserve, comment, uid) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                // One prepared statement is reused for every use. Each row takes resourceId from
                // the argument, not from use.getResourceId(), and the use's own id is not written.
                for( NumberResourceUse use : useList )
                {
                    ps.setInt( 1, resourceId );
                    ps.setInt( 2, use.getContractId() );
                    ps.setDate( 3, TimeUtils.convertDateToSqlDate( use.getDateFrom() ) );
                    ps.setDate( 4, TimeUtils.convertDateToSqlDate( use.getDateTo() ) );
                    ps.setDate( 5, TimeUtils.convertDateToSqlDate( use.getDateReserve() ) );
                    ps.setString( 6, use.getComment() );
                    ps.setInt( 7, use.getUserId() );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
