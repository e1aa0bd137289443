package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * The table name is fixed once in the constructor. All queries of a subclass go to that per-module
 * table.
 */
public abstract class ResourceCategoryManager<T extends ResourceCategory<T>> extends BGLogger
{
	protected Connection con;
	protected String tableName;
	
	public ResourceCategoryManager(Connection con, int moduleId)
	{
		this.con = con;
		// getTableName runs before subclass fields are initialised, so implementations must not
		// depend on them. "number_resource_category" with module 2 gives
		// number_resource_category_2.
		this.tableName = getTableName() + "_" + moduleId;
	}
	
	/**
	 * @return список категорий представленных в виде дерева, где структура дерева это связь родитель-потомок
	 * каждая категория хранит свои дочерние элементы после вызова этого метода
	 */
    public List<T> getCategoryTree()
	{
    	List<T> result = new ArrayList<T>();
    	
    	// Rows are appended in the order they are read. Ordering by title therefore leaves the
    	// root list and every child list sorted by title.
    	String query = "SELECT * FROM " + tableName + " ORDER BY title";
    	
    	try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
    	{
    		// Children are grouped by parent id in a single pass. A child row may come before its
    		// parent's row.
    		Map<Integer, List<T>> byParentMap = new HashMap<Integer, List<T>>() ;
    		
    		while(rs.next())
    		{
    			T category = getCategoryFromRs(rs);
    			int parentId = category.getParentId();
    			
    			// A parent_id of 0 marks a root. An SQL NULL in parent_id also reads as 0 through
    			// getInt.
    			if(parentId == 0)
    			{
    				result.add(category);
    			}
    			else
    			{
    				// добавление категории в список дочерних элементов её родителя
    				List<T> childList = byParentMap.get(parentId);
    				
    				if(childList == null)
    				{
    					childList = new ArrayList<>(10);
    					byParentMap.put(parentId, childList);
    				}
    				
    				childList.add(category);
    			}
    		}
    		
    		// добавление дочерних элементов для каждого из родительских элементов
    		setChilds(result, byParentMap);
    	}
    	catch (Exception e)
		{
			e.printStackTrace();
		}
    	
		return result;
	}
	
	/**
	 * Recursion depth equals tree depth. Only categories reachable from a root are attached. A row
	 * whose parent_id names a missing category never appears in the tree.
	 */
	private void setChilds(List<T> categories, Map<Integer, List<T>> byParentMap)
	{
		for(T category : categories)
		{
			// определение для переданной категории перечня дочерних элементов
			int id = category.getId();
			List<T> childList = byParentMap.get(id);
			
			if(childList != null)
			{
				category.setSubCategories(childList);
				setChilds(childList, byParentMap);
			}
		}
	}
	
	/**
	 * Подсчет количества дочерних категорий для определенной
	 * категории по её идентификатору
	 * @param categoryId идентификатор категории
	 * @return количество непосредственных дочерних категорий
	 */
	public int getSubCount(int categoryId)
    {
    	int result = 0;
    	
    	// Only direct children are counted, not deeper descendants.
    	String query = "SELECT COUNT(*) FROM " + this.tableName + " WHERE parent_id=?";
    	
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
    	catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    	return result;
    }
    
    /**
     * Заполнение полей только категории
     * @param rs результат запроса с определнными полями категории
     * @param category категория, поля которой заполняются
     * @throws Exception
     */
    protected void loadStandartCategoryFields(ResultSet rs, T category) throws Exception
    {
    	// The row must contain the columns id, parent_id, title and comment.
    	category.setId(rs.getInt("id"));
		category.setParentId(rs.getInt("parent_id"));
		category.setTitle(rs.getString("title"));
		category.setComment(rs.getString("comment"));
    }
    
    /**
	 * Метод создания конкретизированной категории ресурса из строки результата
	 * @param rs результат запроса с определнными полями категории
	 * @return конкретизированная категория с заполнеными полями
	 */
	protected abstract T getCategoryFromRs(ResultSet rs);
	
    /**
     * Получение категории по её идентификатору
     * @param id идентификатор категории
     * @return категория представленная в виде модели
     */
	public T getCategory(int id)
    {
    	// This returns null when no row has the id or when the query fails.
    	T result = null;
    	
    	String query = "SELECT * FROM " + tableName + " WHERE id=?";

    	try(PreparedStatement ps = con.prepareStatement(query))
    	{
    		ps.setInt(1, id);
    		
    		try(ResultSet rs = ps.executeQuery())
    		{
    			if(rs.next())
    			{
    				result = getCategoryFromRs(rs);
    			}
    		}
    	}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    	return result;	
    }
	
	protected abstract String getTableName();
	
	/**
	 * Удаление категории по идентификатору
	 * @param id идентификатор категории
	 */
	public void deleteCategory(int id)
	{
        // Only this row is deleted. Its children keep a parent_id that no longer exists and stop
        // appearing in getCategoryTree.
        String query = "DELETE FROM " + this.tableName + " WHERE id=?";
        
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
