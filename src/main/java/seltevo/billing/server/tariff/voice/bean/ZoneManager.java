/*
 * Reads and creates tariff zones, rows of id and title, in the module's tariff_zone_ table named
 * through TableManager. Zones can be fetched as an id-to-title map cached per instance, as a list
 * sorted by title, or one by id, while getZoneId finds a zone by title or adds it. Each instance
 * keeps its connection and caches the title map and two prepared statements, so an instance is
 * tied to one connection.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Класс управления зонами.
 * 
 * 
 */
public class ZoneManager
{
	private Connection con;
	public final String tableName;

	private Map<Integer, String> values = null;

	public ZoneManager(Connection con, int moduleId)
	{
		this.con = con;
		this.tableName = TableManager.getTable(con, moduleId, "tariff_zone_");
	}

	/** Загрузка значений из БД */
	public Map<Integer, String> getZoneTitles()
	{
		// The map is assigned before querying, so after a failed query later calls return the
		// partial or empty map without querying again.
		if (values == null)
		{
			values = new HashMap<Integer, String>(50);
			final String query = "SELECT id, title FROM " + tableName;
			try (PreparedStatement ps = con.prepareStatement(query);
					ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					values.put(rs.getInt(1), rs.getString(2));
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return values;
	}

	/**
	 * Список зон
	 * 
	 * @return список зон
	 */
	public List<Zone> getZoneList()
	{
		final List<Zone> result = new ArrayList<Zone>();

		final String query = "SELECT id, title FROM " + tableName + " ORDER BY title";
		try (PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				Zone zone = new Zone();
				zone.setId(rs.getInt(1));
				zone.setTitle(rs.getString(2));
				result.add(zone);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Получение зоны по коду
	 * 
	 * @return зона или null
	 */
	public Zone getZone(int id)
	{
		Zone result = null;

		final String query = "SELECT id, title FROM " + tableName + " WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				// id is the primary key, so at most one row comes back; no row leaves null.
				while (rs.next())
				{
					result = new Zone();
					result.setId(rs.getInt(1));
					result.setTitle(rs.getString(2));
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Prepared on first use in getZoneId and reused by later calls on the same instance.
	 */
	private PreparedStatement getZoneIdPS = null;
	private PreparedStatement insertZonePS = null;

	/**
	 * Поиск/создание зоны
	 * 
	 * @param title
	 *            - название зоны
	 * @return
	 */
	public int getZoneId(String title)
	{
		int result = 0;

		try
		{
			if (getZoneIdPS == null)
				getZoneIdPS = con.prepareStatement("SELECT id FROM " + tableName
						+ " WHERE title=?");

			getZoneIdPS.setString(1, title);
			try (ResultSet rs = getZoneIdPS.executeQuery())
			{
				// Title is not unique in the table, so when several zones share it the first row
				// returned is used.
				if (rs.next())
				{
					result = rs.getInt(1);
				}
				else
				{
					// No match: a zone with this title is added and its generated id returned; an
					// SQL error leaves the result at 0.
					if (insertZonePS == null)
						insertZonePS = con.prepareStatement("INSERT INTO " + tableName + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS);

					insertZonePS.setString(1, title);
					insertZonePS.executeUpdate();

					result = ServerUtils.lastInsertId(insertZonePS);
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
