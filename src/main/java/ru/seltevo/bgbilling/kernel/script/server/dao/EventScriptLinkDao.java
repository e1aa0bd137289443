/*
 * Maps rows of the event_script_link table to EventScriptLink beans and writes them back through
 * the inherited id-based DAO methods. Both lists are sorted by title. getFromRS builds one bean
 * per row. updateImpl binds the editable fields by position, so their order must match the field
 * name list it passes to the base class.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;

public class EventScriptLinkDao extends AbstractIdDao<EventScriptLink>
{
	public EventScriptLinkDao( Connection con )
	{
		super( con, "event_script_link" );
	}

	@Override
	protected EventScriptLink getFromRS( ResultSet rs ) throws SQLException
	{
		return new EventScriptLink()
			.setId( rs.getInt( "id" ) )
			.setTitle( rs.getString( "title" ) )
			.setEnable( rs.getBoolean( "enable" ) )
			.setScriptId( rs.getInt( "script_id" ) )
			.setEventKey( rs.getString( "event_key" ) )
			.setClassName( rs.getString( "class_name" ) );
	}

	@Override
	protected void updateImpl( EventScriptLink eventScriptLink ) throws SQLException
	{
		// The order of these column names must match the order of the setX calls below, because
		// parameters are bound by position starting at 1.
		List<String> fields = Arrays.asList( "class_name", "event_key", "script_id", "title", "enable" );
		try (PreparedStatement ps = prepareStatement( eventScriptLink, fields )){
			int index = 1;

			ps.setString( index++, eventScriptLink.getClassName() );
			ps.setString( index++, eventScriptLink.getEventKey() );
			ps.setInt( index++, eventScriptLink.getScriptId() );
			ps.setString( index++, eventScriptLink.getTitle() );
			ps.setBoolean( index++, eventScriptLink.isEnable() );

			// At this point index is 6, one past the last bound field. It is passed on together
			// with the statement to the base class.
			executeUpdate( eventScriptLink, index, ps );
		}
	}

	public List<EventScriptLink> getScriptLinkListByScript( int scriptId ) throws SQLException
	{
		// The script id is passed as the single value for the one placeholder in the condition.
		return list( "script_id=?", "title", scriptId );
	}

	public List<EventScriptLink> getScriptLinkList() throws SQLException
	{
		// The empty condition selects every link, ordered by title.
		return list( "", "title" );
	}
}
