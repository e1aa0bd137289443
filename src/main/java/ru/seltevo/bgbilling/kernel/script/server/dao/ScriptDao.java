/*
 * Reads the script table as a list ordered by title or as a map keyed by id, and deletes a script
 * row by id. Rows become beans through getFromRS, which maps only the id and title columns, so
 * both reading methods return just those two values.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

public class ScriptDao
	extends AbstractIdDao<Script>
{
	public ScriptDao( Connection con )
	{
		super( con, "script" );
	}

	
	public List<Script> getScriptList() throws SQLException
	{
		// No condition and no parameters are given, so every script is returned, sorted by title.
		return super.listImpl( null, null, "title" );
	}

	
	public Map<Integer, Script> getScriptMap() throws SQLException
	{
		// A HashMap does not keep the title order of the query; the map serves lookup by id.
		Map<Integer, Script> result = new HashMap<Integer, Script>();
		
		String query = "SELECT * FROM " + tableName + " ORDER BY title";
		try (PreparedStatement ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery())
		{
			while( rs.next() )
			{
				Script script = getFromRS( rs );
				
				// A duplicate id would overwrite the earlier entry, but the column is the table's
				// id.
				result.put( script.getId(), script );
			}
		}
		
		return result;
	}
	

	public void deleteScript(int id) throws SQLException
	{
		String query = "DELETE FROM " + tableName + " WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;
			ps.setInt( index++, id );
			
			ps.executeUpdate();
		}
	}

	
	@Override
	protected Script getFromRS(ResultSet rs) throws SQLException
	{
		return new Script()
			.setId( rs.getInt( "id" ) )
			.setTitle( rs.getString( "title" ) );
	}
	
	@Override
	protected void updateImpl( Script b ) throws SQLException
	{
	}
	
	
}
