/*
 * Persists backup copies of scripts in the script_backup table, one row per saved revision, keyed
 * by script id and script type. updateImpl binds the listed columns into the statement the base
 * class prepares. It then reads the row back to copy the revision time kept by the database into
 * the bean. list and deleteBackups select, and then remove by id one at a time, every backup of
 * one script of one type.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;

/**
 * Таблица резервных копий скриптов.
 */
public class ScriptBackupDao
	extends AbstractIdDao<ScriptBackup>
{
	public ScriptBackupDao( Connection con )
	{
		super( con, "script_backup" );
	}
	
	
	@Override
	protected void updateImpl( ScriptBackup scriptBackup )
		throws SQLException
	{
		// The order of these column names must match the order of the setters below, because the
		// parameters are bound by position.
		List<String> fields = Arrays.asList( "script_id", "title", "script", "user_id", "comment", "type" );
		
		try (PreparedStatement ps = prepareStatement( scriptBackup, fields ))
		{
			int index = 1;
			
			ps.setInt( index++, scriptBackup.getScriptId() );
			ps.setString( index++, scriptBackup.getTitle() );
			ps.setString( index++, scriptBackup.getScript() );
			ps.setInt( index++, scriptBackup.getUserId() );
			ps.setString( index++, scriptBackup.getComment() );
			ps.setInt( index++, scriptBackup.getType().getCode() );

			// index now points past the last field and is handed on together with the bean.
			executeUpdate( scriptBackup, index, ps );

			// change_time is not bound above, so the row is read back by the bean's id to copy its
			// stored revision time into the bean.
			scriptBackup.setTimeRevision( get( scriptBackup.getId() ).getTimeRevision() );
		}
		catch( SQLException e )
		{
			// SQLState class 23 is an integrity constraint violation, and it is reported to the
			// user as a backup with the same name already existing. Any other failure is rethrown
			// unchanged.
			if( e.getSQLState() != null && e.getSQLState().startsWith( "23" ) )
			{
				throw new SQLException( "Резервная копия с таким именем уже существует." );
			}
			else
			{
				throw e;
			}
		}
	}
	
	
	public List<ScriptBackup> list(int scriptId, ScriptType type) throws SQLException
	{
		// Rows are ordered by change_time, and the type is matched by its numeric code.
		return list( "script_id=? AND type=?", "change_time", new Object[] { scriptId, type.getCode() } );
	}
	
	
	public void deleteBackups(int scriptId, ScriptType type) throws SQLException
	{
		// Each backup is deleted by its own id, in the order that list returns them.
		for( ScriptBackup backup : list( scriptId, type ) )
		{
			delete( backup.getId() );
		}
	}


	@Override
	protected ScriptBackup getFromRS(ResultSet rs) throws SQLException
	{
		return new ScriptBackup().
			setId(rs.getInt( "id"))
			.setTitle( rs.getString( "title" ))
			.setScriptId( rs.getInt( "script_id" ))
			.setScript( rs.getString( "script" ))
			.setUserId( rs.getInt( "user_id" ))
			.setTimeRevision( rs.getTimestamp( "change_time" ))
			.setComment( rs.getString( "comment" ))
			.setType( ScriptType.getScriptTypeByCodeId( rs.getInt( "type" ) ));
	} 
	
}
