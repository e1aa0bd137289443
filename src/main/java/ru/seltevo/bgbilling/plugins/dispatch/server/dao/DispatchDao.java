/*
 * Maps dispatch rows to Dispatch objects through the AbstractIdDao base. getFromRS parses the
 * conditions column into condition objects. updateImpl serialises them back and passes the title
 * and the JSON text to the base statement helpers.
 */
package ru.seltevo.bgbilling.plugins.dispatch.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.Dispatch;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;

/**
 * Рассылки плагина Dispatch (таблица dispatch); условия отправки хранятся JSON-массивом.
 */
public class DispatchDao
    extends AbstractIdDao<Dispatch>
{
    public DispatchDao( Connection con )
    {
        super( con, "dispatch" );
    }

    public List<Dispatch> getList()
        throws SQLException
    {
        // Delegates to the base list with null and the title column name.
        return list( null, "title" );
    }

    @Override
    protected Dispatch getFromRS( ResultSet rs )
        throws SQLException
    {
        Dispatch dispatch = new Dispatch();
        dispatch.setId( rs.getInt( "id" ) );
        dispatch.setTitle( rs.getString( "title" ) );

        List<DispatchCondition> conditions = new ArrayList<>();
        String data = rs.getString( "conditions" );
        // A null or blank column gives an empty list instead of a parse error.
        if( data != null && !data.isBlank() )
        {
            JSONArray array = new JSONArray( data );
            for( int i = 0; i < array.length(); i++ )
            {
                DispatchCondition condition = DispatchCondition.fromJson( array.getJSONObject( i ) );
                // Entries of unknown type come back null from fromJson and are skipped, so saving
                // the object again removes them from the stored array.
                if( condition != null )
                {
                    conditions.add( condition );
                }
            }
        }
        dispatch.setConditions( conditions );
        return dispatch;
    }

    @Override
    protected void updateImpl( Dispatch dispatch )
        throws SQLException
    {
        JSONArray array = new JSONArray();
        if( dispatch.getConditions() != null )
        {
            for( DispatchCondition condition : dispatch.getConditions() )
            {
                JSONObject json = condition.toJson();
                // type is put after toJson, so it overrides any type key the condition wrote
                // itself.
                json.put( "type", condition.getType() );
                array.put( json );
            }
        }

        // title and conditions are bound at positions 1 and 2. The next free index, 3, is handed
        // to executeUpdate together with the statement.
        try( PreparedStatement ps = prepareStatement( dispatch, Arrays.asList( "title", "conditions" ) ) )
        {
            int index = 1;
            ps.setString( index++, dispatch.getTitle() );
            ps.setString( index++, array.toString() );
            executeUpdate( dispatch, index, ps );
        }
    }
}
