/*
 * Reads event types from script_event_type in three ways: by event mode, by a comma-separated list
 * of "mid_eventId" keys, or by event id. Each query sorts by mid, then title, and rethrows
 * failures as BGException. filterNewEvents works on an already loaded list and does not touch the
 * database. All three readers build their beans through getFromRS, which reads only id, mid,
 * event_id and title.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.Utils;

public class EventTypeDao extends AbstractIdDao<EventType>
{
	public EventTypeDao( Connection con )
	{
		super( con, "script_event_type" );
	}

	/**
	 * Получение типов событий
	 *
	 * @param mode режим событий, -1 - все
	 * @return список типов событий
	 * @throws BGException
	 */
	public List<EventType> getEventTypeList( int mode ) throws BGException
	{
		List<EventType> result = new ArrayList<>();

		String query = "SELECT * FROM " + tableName;
		// Any mode of 0 or more adds a filter. -1, or any lower value, returns every row. The mode
		// is an int, so it is concatenated into the SQL text directly.
		if( mode > -1 )
			query += " WHERE event_mode=" + mode;
		query += " ORDER BY mid, title";

		try (PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery()){
			while( rs.next() )
				result.add( getFromRS( rs ) );
		} catch( Exception ex ) {
			throw new BGException( ex );
		}

		return result;
	}

	/**
	 * idFilter must not be null, because trim is called on it. A blank filter returns an empty
	 * list without running a query. Each item is compared with mid + "_" + event_id. For example,
	 * "1_5,p2_7" produces placeholders "?,?" bound to "1_5" and "p2_7". Because split uses -1,
	 * trailing empty items are kept: "1_5," gives a second placeholder bound to an empty item.
	 * Items are not trimmed.
	 */
	public List<EventType> getEventTypeList( String idFilter ) throws BGException
	{
		List<EventType> result = new ArrayList<>();
		if( Utils.notEmptyString( idFilter.trim() ) ){
			// значения фильтра разделены запятыми, каждое передаётся отдельным параметром
			String[] ids = idFilter.split( ",", -1 );
			StringBuilder placeholders = new StringBuilder();
			for( int i = 0; i < ids.length; i++ )
				placeholders.append( i == 0 ? "?" : ",?" );

			String query = "SELECT * FROM " + tableName + " WHERE CONCAT(mid, '_', event_id) IN ( " + placeholders + " ) ORDER BY mid, title";

			try (PreparedStatement ps = con.prepareStatement( query )){
				for( int i = 0; i < ids.length; i++ )
					ps.setString( i + 1, ids[i] );
				try (ResultSet rs = ps.executeQuery()){
					while( rs.next() )
						result.add( getFromRS( rs ) );
				}
			} catch( Exception ex ) {
				throw new BGException( ex );
			}
		}

		return result;
	}

	/**
	 * Получение записей по id события
	 *
	 * @param eventId id события
	 * @return список типов событий
	 */
	public List<EventType> getEventTypesByEventId( String eventId ) throws BGException
	{
		List<EventType> result = new ArrayList<>();

		String query = "SELECT * FROM " + tableName + " WHERE event_id=? ORDER BY mid, title";

		try {
			try (PreparedStatement ps = con.prepareStatement(query)) {

				// The event id is bound as a string because event_id is compared as text, and it
				// may be non-numeric.
				ps.setString(1, eventId);

				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						result.add(getFromRS(rs));
					}
				}
			}

		}catch (SQLException ex) {
			throw new BGException(ex);
		}

		return result;
	}

	/**
	 * Keeps only the types whose event id Utils.parseInt turns into the fallback -1. Order is
	 * preserved, and the input list is left unchanged.
	 */
	public List<EventType> filterNewEvents( List<EventType> in ){
		List<EventType> out = new ArrayList<>();
		for (EventType et : in) {
			if (Utils.parseInt(et.getEventId(), -1) == -1) {
				out.add(et);
			}

		}
		return out;
	}


	@Override
	protected EventType getFromRS( ResultSet rs ) throws SQLException
	{
		// event_mode is used only as a filter in getEventTypeList(int) and is not copied into the
		// bean.
		return new EventType()
			.setId( rs.getInt( "id" ) )
			.setModuleId( rs.getString( "mid" ) )
			.setEventId( rs.getString( "event_id" ) )
			.setTitle( rs.getString( "title" ) );
	}

	@Override
	protected void updateImpl( EventType eventType ) throws SQLException
	{

	}
}
