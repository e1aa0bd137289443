/*
 * Reads and writes the per-module geographic code table, where each row maps a dialing code to a
 * destination id and a start and end level. Destination titles become ids through DestManager,
 * which adds titles it has not seen to the destination table, and zone titles come from
 * ZoneManager. The getRootCode variants rebuild the code-sorted rows into a prefix tree under a
 * root with an empty code, while loadFromFile and exportToFile share one tab-separated line
 * format. updateCode, deleteCode and loadFromFile record a modification time under zone_map_ plus
 * the module id, and SQL errors are printed rather than thrown.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Класс управления префиксами.
 * 
 * 
 */
public class GeographicCodeManager
{
	private Connection con;
	private int moduleId;
	private String tableName;
	private String destTableName;

	/**
	 * Both names follow the same pattern as TableManager.getTable: module prefix, base name,
	 * module id, e.g. phone_geographic_code_3 for a module named phone with id 3.
	 */
	public GeographicCodeManager(Connection con, int moduleId)
	{
		String prefix = TableManager.getPrefix(con, moduleId);
		this.tableName = prefix + "geographic_code_" + moduleId;
		this.destTableName = prefix + "dest_" + moduleId;

		this.con = con;
		this.moduleId = moduleId;
	}

	/**
	 * Имя таблицы геогр. кода
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Изменение геогр. кода
	 * 
	 * @param code
	 */
	public void updateCode(GeographicCode code)
	{
		try
		{
			String query = "UPDATE " + tableName
					+ " SET dest_id=?, start_level=?, end_level=? WHERE code=?";
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, code.getDestId());
				ps.setInt(2, code.getStartLevel());
				ps.setInt(3, code.getEndLevel());
				ps.setString(4, code.getCode());

				// Zero affected rows means no row has this code yet, so the same values are
				// inserted, giving an update-or-insert keyed on code.
				if (ps.executeUpdate() == 0)
				{ // если не удалось обновить, то создаем запись
					query = "INSERT INTO " + tableName
							+ " (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)";
					try (PreparedStatement ps2 = con.prepareStatement(query))
					{
						ps2.setString(1, code.getCode());
						ps2.setInt(2, code.getDestId());
						ps2.setInt(3, code.getStartLevel());
						ps2.setInt(4, code.getEndLevel());
						ps2.executeUpdate();
					}
				}
			}

			// Recorded only after the write succeeds; an exception above skips it and is printed.
			ServerUtils.changeLastModificationTime(con, "zone_map_" + moduleId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Изменение геогр. кода
	 * 
	 * @param code
	 */
	public void updateCode(String code, String destTitle)
	{
		try
		{
			// Loading first lets getCode reuse an existing destination id; a title not yet in the
			// table gets a new destination row.
			DestManager du = new DestManager(con, moduleId);
			du.load();
			int destId = du.getCode(destTitle);

			// Unlike updateCode(GeographicCode), only dest_id is written, so an existing row keeps
			// its start and end levels.
			String query = "UPDATE " + tableName + " SET dest_id=? WHERE code=?";
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, destId);
				ps.setString(2, code);

				if (ps.executeUpdate() == 0)
				{ // если не удалось обновить, то создаем запись
					query = "INSERT INTO " + tableName + " (code, dest_id) VALUES (?, ?)";
					try (PreparedStatement ps2 = con.prepareStatement(query))
					{
						ps2.setString(1, code);
						ps2.setInt(2, destId);
						ps2.executeUpdate();
					}
				}
			}

			ServerUtils.changeLastModificationTime(con, "zone_map_" + moduleId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Удаление кода
	 * 
	 * @param code
	 */
	public void deleteCode(String code)
	{
		final String query = "DELETE FROM " + tableName + " WHERE code=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setString(1, code);
			ps.executeUpdate();

			ServerUtils.changeLastModificationTime(con, "zone_map_" + moduleId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Удаление всех кодов
	 */
	public void deleteAllCodes()
	{
		final String query = "DELETE FROM " + tableName;
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Загрузка Root кода
	 * 
	 * @return
	 */
	public GeographicCode getRootCode(int mapId)
	{
		try
		{
			// Zone titles are read once up front so each row's zone id becomes a title by map
			// lookup instead of another query.
			final Map<Integer, String> zoneTitles = new ZoneManager(con, moduleId).getZoneTitles();

			final GeographicCode root = new GeographicCode();
			root.setCode("");

			// path[i] holds the node at depth i on the branch most recently added to, with the
			// root at index 0.
			GeographicCode[] path = new GeographicCode[20]; // путь от корня до
			// редактируемого узла
			String query = "SELECT gc.code, gc.dest_id, dest.title, zone_id FROM " + tableName
					+ " as gc LEFT JOIN " + destTableName
                                + " as dest ON dest.id=gc.dest_id LEFT JOIN "+ TableManager.getTable(con, moduleId, "zone_map_item_")
                                + " as zone ON (zone.map_id=? AND zone.code=gc.code) ORDER BY code";
                        
			// The LEFT JOINs keep codes that have no destination or no zone item in this map, and
			// ORDER BY code puts each prefix before the longer codes extending it, which the tree
			// building below depends on.
			try (PreparedStatement ps = con.prepareStatement(query))
			{
                            ps.setInt(1, mapId);
				String lastCode = root.getCode();
				int level = 0;
				path[level] = root;
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						final String currCode = rs.getString(1);
						final GeographicCode code = new GeographicCode();
						code.setCode(currCode);
						code.setDestId(rs.getInt(2));
						code.setDest(rs.getString(3));
						// getInt returns 0 for a SQL NULL, so a code with no zone item in this map
						// gets no zone id or title.
						final int zoneId = rs.getInt(4);
						if(zoneId > 0) {
                                                    code.setZoneId(zoneId);
                                                    code.setZone(zoneTitles.get(zoneId));
                                                }

						// Walks back up path to the nearest ancestor whose code is a prefix of the
						// current one. Example with rows 7, 71, 72, 8: 7 and 71 each extend the
						// previous code and go one level deeper; 72 does not start with 71, so
						// level drops to 1 (code 7) and 72 becomes its child; 8 drops level to 0,
						// the root, whose empty code is a prefix of every code.
						if (!currCode.startsWith(lastCode))
						{ // путь сменился, поднимаемся вверх к корню
							while (--level >= 0
									&& !currCode.startsWith(path[level].getCode())) ;
						}

						// After the walk path[level] is the deepest ancestor; the new node then
						// takes slot level+1, replacing any older branch at that depth.
						GeographicCode parent = path[level];
						parent.addSubCode(code); // добавляем к родительскому коду
											// текущий, чтобы был в виде папки в
											// дереве
						// устанавливаем текущий код на последней позиции,
						// дальше будем добавлять к нему подкоды
						path[++level] = code;
						lastCode = currCode;
					}
				}

				return root;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached only when an exception was caught above.
		return null;
	}

	/**
	 * Загрузка Root кода
	 * 
	 * @return
	 */
	public GeographicCode getRootCode(boolean destinationTitle)
	{
		// Without destination titles the join is not needed, so the variant reading only the code
		// table is used.
		if (!destinationTitle)
			return getRootCode();

		try
		{
			final GeographicCode root = new GeographicCode();
			root.setCode("");

			GeographicCode[] path = new GeographicCode[20]; // путь от корня до
			// редактируемого узла
			String query = "SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level, dest.title FROM " + tableName
					+ " as gc LEFT JOIN " + destTableName
					+ " as dest ON dest.id=gc.dest_id ORDER BY code";
			try (PreparedStatement ps = con.prepareStatement(query);
					ResultSet rs = ps.executeQuery())
			{
				String lastCode = root.getCode();
				int level = 0;
				path[level] = root;
				while (rs.next())
				{
					final String currCode = rs.getString(1);
					final GeographicCode code = new GeographicCode();
					code.setCode(currCode);
					code.setDestId(rs.getInt(2));
					code.setStartLevel(rs.getInt(3));
					code.setEndLevel(rs.getInt(4));
					code.setDest(rs.getString(5));

					// Same ancestor walk as in getRootCode(int), here also carrying start and end
					// levels and the destination title.
					if (!currCode.startsWith(lastCode))
					{ // путь сменился, поднимаемся вверх к корню
						while (--level >= 0
								&& !currCode.startsWith(path[level].getCode())) ;
					}

					GeographicCode parent = path[level];
					parent.addSubCode(code); // добавляем к родительскому коду
											// текущий, чтобы был в виде папки в
											// дереве
					// устанавливаем текущий код на последней позиции,
					// дальше будем добавлять к нему подкоды
					path[++level] = code;
					lastCode = currCode;
				}

				return root;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Загрузка Root кода
	 * 
	 * @return
	 */
	public GeographicCode getRootCode()
	{
		try
		{
			// Builds the same tree from the code table alone, so nodes carry destination ids and
			// levels but no destination title or zone.
			final GeographicCode root = new GeographicCode();
			root.setCode("");

			GeographicCode[] path = new GeographicCode[20]; // путь от корня до
			// редактируемого узла
			String query = "SELECT code, dest_id, start_level, end_level FROM " + tableName + " ORDER BY code";
			try (PreparedStatement ps = con.prepareStatement(query);
					ResultSet rs = ps.executeQuery())
			{
				String lastCode = root.getCode();
				int level = 0;
				path[level] = root;
				while (rs.next())
				{
					final String currCode = rs.getString(1);
					final GeographicCode code = new GeographicCode();
					code.setCode(currCode);
					code.setDestId(rs.getInt(2));
					code.setStartLevel(rs.getInt(3));
					code.setEndLevel(rs.getInt(4));

					if (!currCode.startsWith(lastCode))
					{ // путь сменился, поднимаемся вверх к корню
						while (--level >= 0	&& !currCode.startsWith(path[level].getCode())) ;
					}

					GeographicCode parent = path[level];
					parent.addSubCode(code); // добавляем к родительскому коду
											// текущий, чтобы был в виде папки в
											// дереве

					// устанавливаем текущий код на последней позиции,
					// дальше будем добавлять к нему подкоды
					path[++level] = code;
					lastCode = currCode;
				}

				return root;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public void loadFromFile(final String data, final boolean addNew,
			final boolean updateExist)
	{
		try
		{
			final DestManager du = new DestManager(con, moduleId);
			du.load();

			final String insertQuery = "INSERT INTO " + tableName
					+ " (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)";
			final String updateQuery = "UPDATE " + tableName
					+ " SET dest_id=?, start_level=?, end_level=? WHERE code=?";

			try (PreparedStatement psInsert = con.prepareStatement(insertQuery);
					PreparedStatement psUpdate = con.prepareStatement(updateQuery))
			{
				StringTokenizer st = new StringTokenizer(data, "\n");
				while (st.hasMoreTokens())
				{
					String line = st.nextToken();
					// A tab with any whitespace around it separates fields, so spaces next to a
					// tab do not end up in the values.
					String[] code_dest = line.split("\\s*\t\\s*");

					final String code = code_dest[0];

					// Lines whose code field Utils.parseLong maps to zero or less are skipped.
					if (Utils.parseLong(code) <= 0)
						continue;

					int destCode = 0;

					String destTitle = null;
					int startLevel = 0;
					int endLevel = 0;
					if (code_dest.length > 1)
						destTitle = code_dest[1].trim();
					if (code_dest.length > 2)
						startLevel = Utils.parseInt(code_dest[2].trim());
					if (code_dest.length > 3)
						endLevel = Utils.parseInt(code_dest[3].trim());

					// A missing or blank title keeps destination id 0 and creates no destination
					// row.
					if (Utils.notBlankString(destTitle))
						destCode = du.getCode(destTitle);

					// An insert is tried when updating is off or the update matched no row; with
					// updateExist off and addNew on, an existing code fails the insert on its
					// primary key and stays unchanged.
					boolean needInsert = true;

					if (updateExist)
					{
						psUpdate.setInt(1, destCode);
						psUpdate.setInt(2, startLevel);
						psUpdate.setInt(3, endLevel);
						psUpdate.setString(4, code);
						needInsert = psUpdate.executeUpdate() == 0;
					}

					if (addNew && needInsert)
					{
						psInsert.setString(1, code);
						psInsert.setInt(2, destCode);
						psInsert.setInt(3, startLevel);
						psInsert.setInt(4, endLevel);

						try
						{
							psInsert.executeUpdate();
						}
						catch (Exception e)
						{
						} // dublicate
					}

				}
			}

			// Recorded once after all lines, not per line.
			ServerUtils.changeLastModificationTime(con, "zone_map_" + moduleId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Экспорт префиксов в файл
	 * 
	 * @return
	 */
	public String exportToFile(final String prefix)
	{
		final StringBuilder result = new StringBuilder(20000000);

		// Used only for its table name here; its values are never loaded.
		final DestManager du = new DestManager(con, moduleId);
		String query = "SELECT g_code.code, dest.title, g_code.start_level, g_code.end_level FROM " + tableName
				+ " AS g_code  LEFT JOIN " + du.getTableName() + " dest ON g_code.dest_id=dest.id";

		// With a prefix only codes extending it are exported: LIKE prefix% matches the prefix and
		// its extensions, and the second condition drops the prefix itself, so prefix 7 exports 71
		// and 7495 but not 7.
		if (Utils.notBlankString(prefix))
			query += " WHERE g_code.code LIKE ? AND g_code.code!=? ";

		query += " ORDER BY g_code.code";

		try (PreparedStatement ps = con.prepareStatement(query))
		{
			if (Utils.notBlankString(prefix))
			{
				ps.setString(1, prefix + "%");
				ps.setString(2, prefix);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				// One line per code in the column order loadFromFile reads; after an SQL error the
				// lines appended so far are still returned.
				while (rs.next())
				{
					result.append(rs.getString(1));
					result.append("\t");
					result.append(rs.getString(2));
					result.append("\t");
					result.append(rs.getString(3));
					result.append("\t");
					result.append(rs.getString(4));
					result.append("\n");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * Загрузка списка
	 */
	public List<GeographicCode> getGeographicCodeList()
	{
		final List<GeographicCode> result = new ArrayList<>(10000);

		final String query = "SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level, dest.title FROM " + tableName
				+ " AS gc LEFT JOIN " + destTableName
				+ " as dest ON dest.id=gc.dest_id ORDER BY gc.code";
		try (PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery())
		{
			// The result is flat and sorted by code rather than a tree; an SQL error leaves only
			// the rows read before it.
			while (rs.next())
			{
				final GeographicCode code = new GeographicCode();
				code.setCode(rs.getString(1));
				code.setDestId(rs.getInt(2));
				code.setDest(rs.getString(5));
				code.setStartLevel(rs.getInt(3));
				code.setEndLevel(rs.getInt(4));
				result.add(code);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
