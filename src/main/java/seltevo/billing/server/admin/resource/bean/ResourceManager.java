package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.Resource;

/**
 * Общий интерфейс взаимодействия с ресурсами, независимый от конкретного вида ресурсов
 *
 */
public abstract class ResourceManager<T extends Resource>
{
	protected Connection con;
	protected String tableName;
	protected int moduleId;
	
    public ResourceManager(Connection con, int moduleId)
    {
    	this.con = con;
    	this.moduleId = moduleId;
        // getTableName runs from this constructor before subclass fields exist, so it must return
        // a constant.
        this.tableName = getTableName() + "_" + moduleId;
    }
    
    protected abstract String getTableName();

    protected abstract T getResourceFromRs(ResultSet rs) throws SQLException;
    
	/**
	 * Обновление ресурса в БД (редактирование в случае если у ресурса идентификатор > 0, поиск по идентификатору
	 * иначе добавление)
	 * @param resource объект описывающий ресурс
	 * @throws SQLException
	 */
	public abstract void updateResource(T resource) throws SQLException;
	
	/**
	 * Синхронизация использования ресурсов
	 * @throws BGException
	 */
	public void syncResourceUse() throws BGException{}

	/**
	 * Присвоение ресурсам, перечисленным в списке ids, категории
	 * @param ids список идентификаторов ресурсов, изменяемых на одну категорию
	 * @param categoryId идентификатор новой категории для перечисленных ресурсов
	 * @throws SQLException
	 */
	public void changeResourceCategory(String ids, int categoryId) throws SQLException
	{
		// A null, empty or all-blank id list returns before any query, which avoids "IN ()".
		List<Integer> idList = parseIds(ids);
		if(idList.isEmpty())
		{
			return;
		}
		
		String query = "UPDATE " + tableName + " SET category_id=? WHERE id IN (" + placeholders(idList.size()) + ")";
		
		try(PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, categoryId);
			// The category id takes placeholder 1, so resource ids start at 2.
			int index = 2;
			for(Integer value : idList)
			{
				ps.setInt(index++, value);
			}
			ps.executeUpdate();
		}
	}
	
	/**
	 * "3, ,5" gives [3, 5]. A non-numeric item raises SQLException before any statement runs, so
	 * nothing is changed. Duplicates are kept, which is harmless inside IN.
	 */
	private static List<Integer> parseIds(String ids) throws SQLException
	{
		List<Integer> result = new ArrayList<>();
		if(ids == null)
		{
			return result;
		}
		for(String part : ids.split(","))
		{
			String value = part.trim();
			if(value.isEmpty())
			{
				continue;
			}
			try
			{
				result.add(Integer.parseInt(value));
			}
			catch(NumberFormatException e)
			{
				throw new SQLException("Invalid id: " + value, e);
			}
		}
		return result;
	}
	
	private static String placeholders(int count)
	{
		// A count of 3 gives "?,?,?". This must match the number of parameters bound afterwards.
		return String.join(",", Collections.nCopies(count, "?"));
	}
	
	public int getResourceCount(int categoryId) throws SQLException
	{
		int result = 0;
		
		// This returns 0 when nothing matches. SQL errors reach the caller, unlike in the category
		// managers.
		String query = "SELECT COUNT(*) FROM " + tableName + " WHERE category_id=?";
		
		try(PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, categoryId);
			
			try(ResultSet rs = ps.executeQuery())
			{
				if(rs.next())
				{
					result = rs.getInt(1);
				}
			}
		}
		
		return result;
	}
	
	public static ResourceManager<?> newResourceManager(String module, Connection con, int moduleId) throws BGException
	{
		return null;
	}
	
	/**
	 * Удаление ресурсов по идентификаторам
	 * @param id список идентификаторов ресурсов через запятую
	 * @throws SQLException
	 */
	public void deleteResource(String id) throws SQLException
	{
        List<Integer> idList = parseIds(id);
        if(idList.isEmpty())
        {
            return;
        }
        
        String query = "DELETE FROM " + this.tableName + " WHERE id IN (" + placeholders(idList.size()) + ")";
        
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            for(Integer value : idList)
            {
                ps.setInt(index++, value);
            }
            ps.executeUpdate();
        }
	}	
	
	/**
	 * getDate returns null for SQL NULL, so an open-ended date2 leaves dateTo null.
	 */
	protected void loadStandartResourceFromRs(ResultSet rs, Resource res) throws SQLException
	{
    	res.setId(rs.getInt("id"));
    	res.setDateFrom(rs.getDate("date1"));
    	res.setDateTo(rs.getDate("date2"));
    	res.setCategoryId(rs.getInt("category_id"));
	}
}
