/*
 * Resolves per-module table names and creates or drops a module's four zone tables. The module's
 * name picks its table prefix, phone_ for the module named phone and empty otherwise, and the
 * prefix is cached in a static map shared by all callers; getTable adds the base name and module
 * id to it. Instances take the prefix once in the constructor and use it for their CREATE and DROP
 * statements.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Утилита для работы с таблицами.
 * 
 * 
 */
public class TableManager
{
	private Connection con;
	private int moduleId;
	private String prefix;

	/**
	 * Keyed by module id; only modules found in ModuleCache are stored, so an unknown id is looked
	 * up again, with an error line, on every call.
	 */
	private static final Map<Integer, String> prefixMap = new HashMap<Integer, String>(8);

	/**
	 * Returns the prefix alone, fills the cache without taking the map's lock, and gives an empty
	 * prefix for an unknown module.
	 */
	public static final String getPrefix(Connection con, int mid)
	{
		String result = prefixMap.get(mid);
		if (result==null) {
			final BGModule module = ModuleCache.getInstance().getModule(mid);
			if (module != null) {
				if (module.getName().equals("phone")) {
					result = "phone_";
				} else {
					result = "";
				}
                                prefixMap.put(mid, result);
                        } else{
                                result = "";
                                System.err.println("ZoneUtils: unknown module is null "+mid);
                        }
		}
		return result;
	}

	/**
	 * Example: module 5 named phone with table dest_ gives phone_dest_5, any other module name
	 * gives dest_5. The map is read outside the lock and filled inside it.
	 */
	public static final String getTable(final Connection con, final int mid, final String table)
	{
		String result = prefixMap.get(mid);
		if (result == null)
		{
			synchronized (prefixMap)
			{
				final BGModule module = ModuleCache.getInstance().getModule(mid);
				if (module != null)
				{
					if (module.getName().equals("phone"))
					{
						result = "phone_";
					}
					else
					{
						result = "";
					}
					prefixMap.put(mid, result);
				}
				else
				{
					result = "";
					System.err.println("ZoneUtils: unknown module is null " + mid);
				}
			}
		}
		return result + table + mid;
	}

	public TableManager(Connection con, int moduleId)
	{
		this.con = con;
		this.moduleId = moduleId;
		this.prefix = getPrefix(con, moduleId);
	}

	/**
	 * Создание нужных таблиц
	 */
	public void createZoneTables()
	{
		try (Statement st = con.createStatement())
		{
			// MySQL syntax; IF NOT EXISTS leaves existing tables and data alone on repeated calls.
			// All four statements share one try, so a failure skips the ones after it.
			String query = "CREATE TABLE IF NOT EXISTS " + prefix + "tariff_zone_" + moduleId
					+ "(id int(11) NOT NULL auto_increment,title varchar(100) NOT NULL default '',PRIMARY KEY  (id) )";
			st.executeUpdate(query);

			// code is the primary key, so a second insert of the same code for this module fails.
			query = "CREATE TABLE IF NOT EXISTS " + prefix + "geographic_code_" + moduleId
					+ "(code varchar(20) NOT NULL,dest_id int(11) NOT NULL,start_level TINYINT NOT NULL,end_level TINYINT NOT NULL,PRIMARY KEY  (code) )";
			st.executeUpdate(query);

			query = "CREATE TABLE IF NOT EXISTS " + prefix + "zone_map_" + moduleId
					+ "(id int(11) NOT NULL auto_increment,title varchar(200) NOT NULL,PRIMARY KEY (id) )";
			st.executeUpdate(query);

			// The unique (map_id, code) key allows one zone per code in each map, the pair that
			// getRootCode(int) joins on.
			query = "CREATE TABLE IF NOT EXISTS " + prefix + "zone_map_item_" + moduleId
					+ "(map_id int(11) NOT NULL,code varchar(20) NOT NULL,zone_id int(11) NOT NULL,UNIQUE KEY map_code (map_id,code),KEY zone_id (zone_id) )";
			st.executeUpdate(query);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Удаление таблиц, относящихся к зонам
	 */
	public void deleteZoneTables()
	{
		try
		{
			// Drops run in order inside one try, so an exception leaves the later tables in place.
			ServerUtils.dropExistTable(con, prefix + "tariff_zone_" + moduleId);
			ServerUtils.dropExistTable(con, prefix + "geographic_code_" + moduleId);
			ServerUtils.dropExistTable(con, prefix + "zone_map_" + moduleId);
			ServerUtils.dropExistTable(con, prefix + "zone_map_item_" + moduleId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
