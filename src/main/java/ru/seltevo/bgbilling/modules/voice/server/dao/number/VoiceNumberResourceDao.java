/*
 * Reads and writes phone number rows through the ResourceManager base, which supplies con and
 * tableName. It answers free, busy, reserved and recently released queries by joining each number
 * to this module's use table. The public list methods differ only in the filter text they pass to
 * the private list, which builds one query. Its positional values are collected in a list in
 * placeholder order and bound by prepare. sqlDate turns a Calendar into a java.sql.Date, and a
 * null Calendar stands for the current moment.
 */
package ru.seltevo.bgbilling.modules.voice.server.dao.number;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResource;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.server.admin.resource.bean.ResourceManager;

/**
 * Телефонные номера модуля телефонии (таблица voice_number_resource_<mid>) и их занятость по
 * таблице использований voice_number_resource_use_<mid>: номер занят, если его использует договор
 * на дату; зарезервирован, если резерв не истёк к дате.
 */
public class VoiceNumberResourceDao
    extends ResourceManager<NumberResource>
{
    private final String useTableName;

    public VoiceNumberResourceDao( Connection con, int moduleId )
    {
        super( con, moduleId );
        useTableName = "voice_number_resource_use_" + moduleId;
    }

    @Override
    protected String getTableName()
    {
        return "voice_number_resource";
    }

    @Override
    protected NumberResource getResourceFromRs( ResultSet rs )
        throws SQLException
    {
        NumberResource result = new NumberResource();
        loadStandartResourceFromRs( rs, result );
        result.setNumber( rs.getString( "number" ) );
        return result;
    }

    @Override
    public void updateResource( NumberResource resource )
        throws SQLException
    {
        // A positive id updates the row in place; an id of zero or less inserts a new row.
        if( resource.getId() > 0 )
        {
            String query = "UPDATE " + tableName + " SET number=?, category_id=?, date1=?, date2=? WHERE id=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setString( 1, resource.getNumber() );
                ps.setInt( 2, resource.getCategoryId() );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( resource.getDateFrom() ) );
                ps.setDate( 4, TimeUtils.convertDateToSqlDate( resource.getDateTo() ) );
                ps.setInt( 5, resource.getId() );
                ps.executeUpdate();
            }
        }
        else
        {
            String query = "INSERT INTO " + tableName + " (number, category_id, date1, date2) VALUES (?, ?, ?, ?)";
            // Generated keys are requested so the new id can be written back into the passed
            // object. If no key comes back, the id keeps its old value.
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setString( 1, resource.getNumber() );
                ps.setInt( 2, resource.getCategoryId() );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( resource.getDateFrom() ) );
                ps.setDate( 4, TimeUtils.convertDateToSqlDate( resource.getDateTo() ) );
                ps.executeUpdate();
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    if( rs.next() )
                    {
                        resource.setId( rs.getInt( 1 ) );
                    }
                }
            }
        }
    }

    /**
     * Свободные на дату номера; reserve - включая зарезервированные.
     */
    public List<NumberResource> getFreeNumberList( int categoryId, Calendar date, String fromNumber, String toNumber, boolean reserve )
        throws SQLException
    {
        // Free means no contract uses the number on the date. With reserve false the number must
        // also have no live reserve, so reserve true widens the result to include reserved
        // numbers.
        return list( categoryId, date, fromNumber, toNumber, "u.id IS NULL" + (reserve ? "" : " AND ur.id IS NULL") );
    }

    /**
     * Занятые договорами на дату номера; reserve - также зарезервированные.
     */
    public List<NumberResource> getBusyNumberList( int categoryId, Calendar date, String fromNumber, String toNumber, boolean reserve )
        throws SQLException
    {
        // With reserve true a number counts as busy when a contract uses it on the date or a
        // reserve is still live. Otherwise only contract use counts.
        return list( categoryId, date, fromNumber, toNumber, reserve ? "(u.id IS NOT NULL OR ur.id IS NOT NULL)" : "u.id IS NOT NULL" );
    }

    /**
     * Зарезервированные на дату номера.
     */
    public List<NumberResource> getReservedNumberList( int categoryId, Calendar date, String fromNumber, String toNumber )
        throws SQLException
    {
        return list( categoryId, date, fromNumber, toNumber, "ur.id IS NOT NULL" );
    }

    /**
     * Свободные на дату date номера, которые освободились не раньше usedAfter (последний договор -
     * в строке номера).
     */
    public List<NumberResource> getLastUseNumberList( int categoryId, Calendar date, String fromNumber, String toNumber, Calendar usedAfter )
        throws SQLException
    {
        List<NumberResource> result = new ArrayList<>();
        // This one value fills three placeholders: the number's own period bounds and the
        // exclusive upper limit on the end of the last use.
        java.sql.Date onDate = sqlDate( date );
        // For each number the lu join picks the use row with the highest id among rows with cid>0,
        // so the last contract use is chosen by id, not by date. Because it is an inner join,
        // numbers never used by a contract are left out. Reserves are not checked here. Example:
        // the last use ended on day 5, date is day 10 and usedAfter is day 1, so the number is
        // kept. If that use ended on day 10 or is still open, the number is dropped.
        StringBuilder query = new StringBuilder( "SELECT r.*, c.title, c.comment FROM " + tableName + " AS r"
            + " INNER JOIN " + useTableName + " AS lu ON lu.id=(SELECT MAX(x.id) FROM " + useTableName + " AS x WHERE x.resource_id=r.id AND x.cid>0)"
            + " LEFT JOIN contract AS c ON c.id=lu.cid"
            + " WHERE r.category_id=? AND r.date1<=? AND (r.date2 IS NULL OR r.date2>=?)"
            + " AND lu.date2 IS NOT NULL AND lu.date2<? AND lu.date2>=?" );
        List<Object> params = new ArrayList<>();
        params.add( categoryId );
        params.add( onDate );
        params.add( onDate );
        params.add( onDate );
        // Without usedAfter the lower bound falls to the epoch, so any ended last use qualifies.
        params.add( usedAfter != null ? sqlDate( usedAfter ) : new java.sql.Date( 0 ) );
        appendNumberRange( query, params, fromNumber, toNumber );
        query.append( " ORDER BY r.number" );

        try( PreparedStatement ps = prepare( query.toString(), params );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                NumberResource resource = getResourceFromRs( rs );
                resource.setContractTitle( rs.getString( "c.title" ) );
                resource.setContractComment( rs.getString( "c.comment" ) );
                result.add( resource );
            }
        }
        return result;
    }

    /**
     * Все номера категории (договор и резерв - на сегодня).
     */
    public List<NumberResource> getResourceList( int categoryId, String fromNumber, String toNumber )
        throws SQLException
    {
        // A null date makes list skip the number's own period check, while the use and reserve
        // joins still compare against today through sqlDate(null). A null condition adds no
        // filter, so used, reserved and free numbers all come back.
        return list( categoryId, null, fromNumber, toNumber, null );
    }

    public List<NumberResource> getResourceListByIds( String ids )
        throws SQLException
    {
        List<NumberResource> result = new ArrayList<>();
        // An id string that yields no integers returns an empty list without a query. The ids go
        // into the IN clause as text built by Utils.toString.
        List<Integer> idList = Utils.toIntegerList( ids );
        if( idList.isEmpty() )
        {
            return result;
        }
        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + Utils.toString( idList ) + ") ORDER BY number";
        try( Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( query ) )
        {
            while( rs.next() )
            {
                result.add( getResourceFromRs( rs ) );
            }
        }
        return result;
    }

    public void updateResourcePeriod( String ids, Calendar date1, Calendar date2 )
        throws SQLException
    {
        List<Integer> idList = Utils.toIntegerList( ids );
        if( idList.isEmpty() )
        {
            return;
        }
        // Every listed row gets the same period in one statement.
        String query = "UPDATE " + tableName + " SET date1=?, date2=? WHERE id IN (" + Utils.toString( idList ) + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( date1 ) );
            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date2 ) );
            ps.executeUpdate();
        }
    }

    /**
     * Все записи номеров по номеру (у номера может быть несколько периодов).
     */
    public Map<String, List<NumberResource>> getNumberResourceMap()
        throws SQLException
    {
        // Reads every row of every category and groups the rows by number string. A number with
        // several rows keeps them in the order the result set returns them.
        Map<String, List<NumberResource>> result = new HashMap<>();
        try( Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT * FROM " + tableName ) )
        {
            while( rs.next() )
            {
                NumberResource resource = getResourceFromRs( rs );
                result.computeIfAbsent( resource.getNumber(), k -> new ArrayList<>() ).add( resource );
            }
        }
        return result;
    }

    /**
     * Номера категории, действующие на дату (null - любые), с договором, использующим номер на
     * дату (u), и непросроченным резервом (ur); condition - отбор по u и ur.
     */
    private List<NumberResource> list( int categoryId, Calendar date, String fromNumber, String toNumber, String condition )
        throws SQLException
    {
        List<NumberResource> result = new ArrayList<>();
        java.sql.Date onDate = sqlDate( date );

        // u is a contract use covering the date: it starts on or before the date and its end is
        // open or on or after it. ur is any use row whose reserve date is on or after the date,
        // whatever its period. Both are left joins, so a number with neither still yields a row
        // with null u.id and ur.id, which the condition strings test.
        StringBuilder query = new StringBuilder( "SELECT r.*, c.title, c.comment, ur.date_reserve, ur.comment FROM " + tableName + " AS r"
            + " LEFT JOIN " + useTableName + " AS u ON u.resource_id=r.id AND u.cid>0 AND u.date1<=? AND (u.date2 IS NULL OR u.date2>=?)"
            + " LEFT JOIN contract AS c ON c.id=u.cid"
            + " LEFT JOIN " + useTableName + " AS ur ON ur.resource_id=r.id AND ur.date_reserve IS NOT NULL AND ur.date_reserve>=?"
            + " WHERE r.category_id=?" );
        // The first three values fill the three join placeholders that come before WHERE, then
        // comes the category. Anything appended later must add its values in the same order as its
        // placeholders appear in the text.
        List<Object> params = new ArrayList<>();
        params.add( onDate );
        params.add( onDate );
        params.add( onDate );
        params.add( categoryId );
        // The number's own period is checked only when a date is given; getResourceList relies on
        // this to list numbers of every period.
        if( date != null )
        {
            query.append( " AND r.date1<=? AND (r.date2 IS NULL OR r.date2>=?)" );
            params.add( onDate );
            params.add( onDate );
        }
        if( condition != null )
        {
            query.append( " AND " ).append( condition );
        }
        appendNumberRange( query, params, fromNumber, toNumber );
        // Several matching u or ur rows would repeat a number, so grouping by r.id returns one row
        // per number.
        query.append( " GROUP BY r.id ORDER BY r.number" );

        try( PreparedStatement ps = prepare( query.toString(), params );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                NumberResource resource = getResourceFromRs( rs );
                resource.setContractTitle( rs.getString( "c.title" ) );
                resource.setContractComment( rs.getString( "c.comment" ) );
                resource.setDateReserve( rs.getDate( "ur.date_reserve" ) );
                resource.setReserveComment( rs.getString( "ur.comment" ) );
                result.add( resource );
            }
        }
        return result;
    }

    private static java.sql.Date sqlDate( Calendar date )
    {
        // The TimeUtils call works on a copy, so the caller's Calendar is left as it was passed.
        Calendar day = date != null ? (Calendar)date.clone() : Calendar.getInstance();
        TimeUtils.clear_HOUR_MIN_MIL_SEC( day );
        return new java.sql.Date( day.getTimeInMillis() );
    }

    private static void appendNumberRange( StringBuilder query, List<Object> params, String fromNumber, String toNumber )
    {
        // A null or blank bound adds nothing. A given bound is trimmed and bound as a string, so
        // fromNumber " 100" binds "100" to r.number>=?.
        if( Utils.notBlankString( fromNumber ) )
        {
            query.append( " AND r.number>=?" );
            params.add( fromNumber.trim() );
        }
        if( Utils.notBlankString( toNumber ) )
        {
            query.append( " AND r.number<=?" );
            params.add( toNumber.trim() );
        }
    }

    private PreparedStatement prepare( String query, List<Object> params )
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( query );
        // JDBC indexes start at 1, hence i + 1. setObject binds the Integer, String and
        // java.sql.Date entries alike. The statement is returned open, and the caller closes it.
        for( int i = 0; i < params.size(); i++ )
        {
            ps.setObject( i + 1, params.get( i ) );
        }
        return ps;
    }
}
