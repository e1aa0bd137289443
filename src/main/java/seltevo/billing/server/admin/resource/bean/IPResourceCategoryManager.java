package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Categories are stored in the table ip_resource_category with the module id appended. For module
 * 3 that table is ip_resource_category_3.
 */
public class IPResourceCategoryManager extends ResourceCategoryManager<IPResourceCategory>
{

	/**
	 * Инициализация менеджера категорий IP-ресурсов.
	 * @param con соединение с базой
	 * @param moduleId код модуля
	 */
	public IPResourceCategoryManager(Connection con, int moduleId)
	{
		super(con, moduleId);
	}
	
	/**
	 * Создание объекта категории ресурса с уже заполнеными полями объекта ResourceCategory
	 * @param rs объект ResultSet запроса
	 * @return созданный объект с общими данными для всех категорий
	 */
	@Override
	protected IPResourceCategory getCategoryFromRs(ResultSet rs)
	{
		IPResourceCategory result = new IPResourceCategory();
		
		// Read errors are printed and not rethrown. The caller gets the object with whatever
		// fields were filled before the failure.
		try
		{
			loadStandartCategoryFields(rs, result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The base constructor calls this before this class's fields are set, so it must return a
	 * constant.
	 */
	@Override
	protected String getTableName()
	{
		return "ip_resource_category";
	}
	
	/**
	 * Обновление данных о категории в таблице. Если идентификатор категории не определен
	 * (<= 0), то добавляется новая категория ресурса и ей устанавливается
	 * полученный идентификатор, иначе обновляются название и комментарий
	 * @param category данные о категории, которую нужно добавить/обновить
	 */
	public void updateCategory(IPResourceCategory category)
	{
		try
		{
			// An id of zero or below means a new row. Only the insert stores parent_id. An update
			// changes title and comment only, so this method never moves a category to another
			// parent.
			if(category.getId() <= 0)
			{
	            String query = "INSERT INTO " + this.tableName + " (title, comment, parent_id) VALUES (?, ?, ?)";
	            
	            try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
	            {            	
	                ps.setString(1, category.getTitle());
	                ps.setString(2, category.getComment());
	            	ps.setInt(3, category.getParentId());
	                
	            	ps.executeUpdate();
	
	            	// The generated key is written back into the caller's object, so a later call
	            	// takes the update path.
	            	category.setId(ServerUtils.lastInsertId(ps));
	            }
			}
			else
			{
			    String query = "UPDATE " + this.tableName + " SET title=?, comment=? WHERE id=?";
			    
	            try(PreparedStatement ps = con.prepareStatement(query))
	            {
	                ps.setString(1, category.getTitle());
	                ps.setString(2, category.getComment());
	                ps.setInt(3, category.getId());
	                
	                ps.executeUpdate();
	            }
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Удаление категории по идентификатору
	 * @param id идентификатор категории
	 */
	@Override
	public void deleteCategory(int id)
	{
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
