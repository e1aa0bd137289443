/*
 * Manages number-resource categories stored in a per-module table, whose name the base constructor
 * forms by appending "_" and the module id to "number_resource_category" (module 5 gives
 * number_resource_category_5). Rows become NumberResourceCategory objects through the base loader
 * for id, parent_id, title and comment. Single lookup and tree building come from the base class,
 * while insert-or-update, delete and a flat list are done here. Database errors are logged rather
 * than thrown, so callers get empty lists or unchanged objects on failure.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class NumberResourceCategoryManager extends ResourceCategoryManager<NumberResourceCategory>
{
	public NumberResourceCategoryManager(Connection con, int moduleId)
	{
		super(con, moduleId);
	}
	
	@Override
	protected String getTableName()
	{
		return "number_resource_category";
	}

	@Override
	protected NumberResourceCategory getCategoryFromRs(ResultSet rs)
	{
		NumberResourceCategory result = new NumberResourceCategory();
		
		// If loading fails, the error is logged and the object is still returned with whatever
		// fields were set before the failure.
		try
		{
			loadStandartCategoryFields(rs, result);
		}
		catch(Exception ex)
		{
			logError(ex);
		}
		
		return result;
	}
	
	public void updateCategory(NumberResourceCategory category)
	{
		// An id of zero or less means the category is not stored yet; for example, id 0 inserts a
		// new row and id 7 updates row 7.
		boolean isInsert = category.getId() <= 0;
		
		String query = isInsert 
						?
						"INSERT INTO " + this.tableName + " ( title, comment, parent_id ) VALUES ( ?, ?, ? )" 
						:
						"UPDATE " + this.tableName + " SET title=?, comment=? WHERE id=?";
		
		// Generated keys are requested only for the insert, because only that branch reads the new
		// id back.
		try(PreparedStatement ps = isInsert ? con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS) 
											: con.prepareStatement(query))
		{
			ps.setString(1, category.getTitle());
			ps.setString(2, category.getComment());
			// The third parameter differs by branch: it is the parent id for the insert and the
			// row id for the update, so an update never changes parent_id.
			if(isInsert)
			{
				ps.setInt(3, category.getParentId());
			}
			else
			{
				ps.setInt(3, category.getId());
			}
			
			ps.executeUpdate();
			
			// On success the object takes the database-assigned id, so passing the same object
			// again updates that row instead of inserting a duplicate.
			if(isInsert)
			{
				// вставка категории произошла, получение идентификатора
				category.setId(ServerUtils.lastInsertId(ps));
			}
		}
		catch (SQLException ex)
		{
			logError(ex);
		}
	}
	
	@Override
	public void deleteCategory(int id)
	{
		String query = "DELETE FROM " + this.tableName + " WHERE id=?";
		
		try(PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, id);
			ps.executeUpdate();
		}
		catch (SQLException ex)
		{
			logError(ex);
		}
	}
	
	@Override
	public NumberResourceCategory getCategory(int id)
	{
		return super.getCategory(id);
	}

	/**
	 * Reads every row in no set order and fills no subcategories; getCategoryTree gives the
	 * nested, title-sorted form.
	 */
	public List<NumberResourceCategory> getNumberResourceCategoryList()
	{
		List<NumberResourceCategory> result = new ArrayList<NumberResourceCategory>();
		
		String query = "SELECT * FROM " + this.tableName;
		
		try(Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(query))
		{
			while(rs.next())
			{
				NumberResourceCategory category = new NumberResourceCategory();
				loadStandartCategoryFields(rs, category);
				
				result.add(category);
			}
		}
		catch(Exception ex)
		{
			logError(ex);
		}
		
		return result;
	}
	
	@Override
	public List<NumberResourceCategory> getCategoryTree()
	{
		return super.getCategoryTree();
	}
}
