/*
 * Reads and replaces the action permissions in table bgs_user_action, either for one user (column
 * uid) or for an action group (column bgs_action_group_id), as chosen by a boolean flag.
 * getActions turns the mid and aid columns of each row into a BGSAction through loadFromRS.
 * updateUserActions deletes the current rows for the id and then batch-inserts the given list. All
 * work runs on the Connection passed to the constructor, which this class neither opens nor
 * closes.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

public class UserPermitionsManager
{
	private static final Logger logger = LogManager.getLogger(UserPermitionsManager.class.getSimpleName());
	
	private Connection con;

	private static final String TABLE_NAME = "bgs_user_action";
	
	public UserPermitionsManager( Connection con)
	{
		this.con = con; 
	}
	
	public List<BGSAction> getUserActions(int userId) throws SQLException
	{
		return getActions(userId, true);
	}
	
	public List<BGSAction> getActions(int uid_or_groupid, boolean user) throws SQLException
	{
		// The flag only picks the filter column name that is concatenated into the SQL; the id
		// itself is always bound as a parameter.
		String where = user ? " WHERE uid=?" : " WHERE bgs_action_group_id=?";
		List<BGSAction> result = new ArrayList<BGSAction>();
		
		try(PreparedStatement st = con.prepareStatement("SELECT * FROM " + UserPermitionsManager.TABLE_NAME + where);)
		{
			st.setInt(1, uid_or_groupid);
			
			try(ResultSet rs = st.executeQuery();)
			{
				while(rs.next())
				{
					BGSAction item = new BGSAction();
					loadFromRS(rs, item);
					result.add(item);
				}
			}
		}
		return result;
	}

	public void updateUserActions(int uid_or_groupid, List<BGSAction> values, boolean user) 
	{
		String where = user ? "uid=?" : "bgs_action_group_id=?";
		
		// Old rows are deleted only for a positive id; with zero or a negative id the inserts
		// below still run, adding to any existing rows.
		if (uid_or_groupid > 0)
		{
			try(PreparedStatement st = con.prepareStatement("DELETE FROM " + UserPermitionsManager.TABLE_NAME + " WHERE "+where);)
			{
				st.setInt(1, uid_or_groupid);
				st.executeUpdate();
			}
			catch(Exception e)
			{
				logger.error(e.getMessage());
				throw new RuntimeException(e);
			}
		}
		
		try(PreparedStatement st = con.prepareStatement("INSERT INTO " + UserPermitionsManager.TABLE_NAME + " SET "+where+", mid=?, aid=?");)
		{
			// The id is bound once, outside the loop, because JDBC keeps a parameter's value
			// across addBatch calls, so every batched row reuses it while mid and aid change. An
			// empty list gives an empty batch, so the id is left with no rows.
			st.setInt(1, uid_or_groupid);
			
			for (BGSAction item : values)
			{
				st.setString(2, item.mid);
				st.setString(3, item.actionID);
				st.addBatch();
			}
			
			st.executeBatch();
			
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	private void loadFromRS(ResultSet rs, BGSAction action) throws SQLException
	{
		action.mid = rs.getString("mid");
		action.actionID = rs.getString("aid");
	}

}
