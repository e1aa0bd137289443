/*
 * Persists request-recording logs in bgs_request_record. Each log has a start time, an optional
 * stop time, a title, a user id, an action count and a set of recorded actions. The actions are
 * stored as a JSON array in one text column: updateImpl writes it through actionsToJsonArray and
 * getFromRS reads it through actionsFromJsonArray, so the two must agree on the same five keys.
 * searchRequestRecordLogList fills a search result with every log, ordered by id.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.SearchResult;

public class RequestRecordLogDao
        extends AbstractIdDao<RequestRecordLog>
{
    public RequestRecordLogDao( Connection con )
    {
        super( con, "bgs_request_record" );
    }

    @Override
    protected RequestRecordLog getFromRS( ResultSet rs )
            throws SQLException
    {
        RequestRecordLog log = new RequestRecordLog();
        log.setStartRecordingTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "start_record_time" ) ) );

        // A null stop_record_time becomes a null end time instead of being converted.
        Timestamp stopTime = rs.getTimestamp( "stop_record_time" );
        log.setEndRecordingTime( stopTime != null ? TimeUtils.convertTimestampToDate( stopTime ) : null );

        log.setUserId( rs.getInt( "user_id" ) );
        log.setId( rs.getInt( "id" ) );
        log.setTitle( rs.getString( "title" ) );
        log.setAllActionsCount( rs.getInt( "all_actions_count" ) );
        log.setActions( actionsFromJsonArray( rs.getString( "actions" ) ) );

        return log;
    }

    @Override
    protected void updateImpl( RequestRecordLog requestRecordLog )
            throws SQLException
    {
        // The field order here must match the order of the bindings below.
        List<String> fields = Arrays.asList( "start_record_time", "stop_record_time", "all_actions_count", "actions", "title", "user_id" );
        try( PreparedStatement ps = prepareStatement( requestRecordLog, fields ) )
        {
            int index = 1;
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( requestRecordLog.getStartRecordingTime() ) );

            // A missing end time is bound as SQL NULL through psSetTimestampOrNull; any other end
            // time is converted to a LocalDateTime first.
            psSetTimestampOrNull( ps, index++, requestRecordLog.getEndRecordingTime() != null ?
                    TimeUtils.convertDateToLocalDateTime( requestRecordLog.getEndRecordingTime() ) : null );

            ps.setInt( index++, requestRecordLog.getAllActionsCount() );
            ps.setString( index++, actionsToJsonArray( requestRecordLog.getActions() ) );
            ps.setString( index++, requestRecordLog.getTitle() );
            ps.setInt( index++, requestRecordLog.getUserId() );

            // index is now 7, one past the six fields, and is passed to the superclass's
            // executeUpdate.
            executeUpdate( requestRecordLog, index, ps );
        }
    }

    /**
     * An empty set is stored as an empty string rather than "[]", and actionsFromJsonArray reads
     * either form as an empty set. Each action becomes an object with the keys moduleId,
     * operation, description, service and actionId.
     */
    private String actionsToJsonArray( Set<RecordAction> actions )
    {
        if( Utils.isEmptyCollection( actions ) )
        {
            return "";
        }
        JSONArray arr = new JSONArray();

        for( RecordAction action : actions )
        {
            JSONObject json = new JSONObject();
            json.put( "moduleId", action.getModuleId() );
            json.put( "operation", action.getOperation() );
            json.put( "description", action.getDescription() );
            json.put( "service", action.getService() );
            json.put( "actionId", action.getActionId() );

            arr.put( json );
        }

        return arr.toString();
    }

    /**
     * Keys missing from an object come back as empty strings through optString. Text that is not a
     * JSON array of objects makes the org.json constructor or getJSONObject throw JSONException.
     */
    private Set<RecordAction> actionsFromJsonArray( String jsonArray )
    {
        if( Utils.isBlankString( jsonArray ) )
        {
            return new HashSet<>();
        }

        Set<RecordAction> result = new HashSet<>();

        JSONArray arr = new JSONArray( jsonArray );

        for( int i = 0; i < arr.length(); i++ )
        {
            JSONObject json = arr.getJSONObject( i );

            RecordAction action = new RecordAction();
            action.setOperation( json.optString( "operation" ) );
            action.setService( json.optString( "service" ) );
            action.setModuleId( json.optString( "moduleId" ) );
            action.setDescription( json.optString( "description" ) );
            action.setActionId( json.optString( "actionId" ) );

            // Results go into a HashSet, so actions that are equal under RecordAction's equals are
            // kept only once.
            result.add( action );
        }

        return result;
    }

    /**
     * searchResult must not be null; every log, ordered by id, is appended to its existing list,
     * which is not cleared first.
     */
    public void searchRequestRecordLogList( SearchResult<RequestRecordLog> searchResult )
            throws SQLException
    {
        Objects.requireNonNull( searchResult );
        searchResult.getList().addAll( list( null, "id" ) );
    }
}
