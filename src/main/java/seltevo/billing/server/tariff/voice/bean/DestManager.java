package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Назначение кода - строки.
 * 
 * 
 */
public class DestManager
{
	private Connection con;
	
	/** Имя таблицы назначений */
	private String tableName;
	/**
	 * Cache from title to id, filled by load() and by every insert; it is not shared between
	 * instances.
	 */
	private Map<String, Integer> values = new HashMap<String, Integer>(20000);
	
	/**
	 * The table name depends on the module's name prefix, so one manager serves one module only.
	 */
	public DestManager(Connection con, int mid)
	{
		this.con = con;
		this.tableName = TableManager.getTable(con, mid, "dest_");
	}

	/** Имя таблицы, соответствующей за назначение */
	public String getTableName()
	{
		return tableName;
	}

	/** Загрузка значений из БД */
	public void load()
	{
		final String query = "SELECT id, title FROM " + tableName;
		
		try (PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery())
		{
			// If titles repeat in the table, the row read last wins for that title.
			while(rs.next())
				values.put(rs.getString(2), rs.getInt(1));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Получение кода для строки
	 * @param value - строка
	 * @return - код, если код еще не взят то возвращает новый код для нового значения
	 */
	public int getCode(String value)
	{
		Integer result = values.get(value);
		
		if(result == null)
		{	// новое значение, добавляем
			result = insertValue(value);
		}

		return result;
	}
	
	/**
	 * Добавление строки.
	 * @param value - строка
	 * @return
	 */
	private int insertValue(String value)
	{
		int result = 0;
		// With no table name nothing is inserted and 0 is returned, and the value is not cached.
		if(tableName != null)
		{
			final String query = "INSERT INTO "+ tableName +" (title) VALUES (?)";
			try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS) )
			{
				ps.setString(1, value);
				ps.executeUpdate();
				
				result = ServerUtils.lastInsertId(ps);
				values.put(value, result);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
