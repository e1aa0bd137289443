/*
 * Keeps the selectable values of multi-list contract parameters in
 * contract_parameter_type_multilist_values. It uses the same title, pid and inUse columns and the
 * same insert-or-update flow as the single-list DAO. The parameterTypeId given to the constructor
 * filters only directoryItems. A value cannot be deleted while
 * contract_parameter_type_multilist_item has a row whose pid equals that value's id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * DAO for the values of multi-list parameters; like the plain list DAO, getFromRS reads
 * pid back into the item.
 */
public class ContractParameterMultiListItemDao
		extends AbstractDirectoryIdDao<ContractParameterMultiListItem>
{
	/**
	 * A value of 0 or less turns off the pid filter in directoryItems.
	 */
	private int parameterTypeId;

	public ContractParameterMultiListItemDao( Connection con, int parameterTypeId )
	{
		super( con, "contract_parameter_type_multilist_values", 0 );
		this.parameterTypeId = parameterTypeId;
	}

	@Override
	protected ContractParameterMultiListItem getFromRS( ResultSet rs ) throws SQLException, BGException
	{
		ContractParameterMultiListItem result = new ContractParameterMultiListItem();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setParameterId( rs.getInt( "pid" ) );
		result.setInUse( rs.getBoolean( "inUse" ) );
		return result;
	}

	@Override
	protected void updateImpl( ContractParameterMultiListItem contractParameterMultiListItem )
			throws BGException, SQLException
	{
		// A positive id means update, with the id bound as the fourth parameter. Otherwise the
		// item is inserted and its generated key is written back, so a new item comes out of a
		// save with a positive id.
		final boolean update = contractParameterMultiListItem.getId() > 0;
		final String query = update ?
				"UPDATE " + tableName + " SET title=?, pid=?, inUse=? WHERE id=?" :
				"INSERT INTO " + tableName + " (title, pid, inUse) VALUES (?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setString( index++, contractParameterMultiListItem.getTitle() );
			ps.setInt( index++, contractParameterMultiListItem.getParameterId() );
			ps.setBoolean( index++, contractParameterMultiListItem.isInUse() );
			if( update )
				ps.setInt( index++, contractParameterMultiListItem.getId() );

			ps.executeUpdate();
			if( !update )
				contractParameterMultiListItem.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	@Override
	protected int deleteImpl( int id ) throws BGException, SQLException
	{
		// The check statement is closed before the exception is thrown, and a used value leaves
		// the table unchanged.
		boolean isUsed = false;
		final String query = "SELECT cid FROM contract_parameter_type_multilist_item WHERE pid=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs =	ps.executeQuery() )
			{
				isUsed = rs.next();
			}
		}
		if( isUsed )
			throw new BGException( "Нельзя удалить данное значение, т.к. оно используется.", "list.value.deleteError.isUsed" );
		return super.deleteImpl( id );
	}

	@Override
	public ContractParameterMultiListItem getDirectoryItem( String title ) throws Exception
	{
		return super.get( "title=?", title );
	}

	public List<ContractParameterMultiListItem> directoryItems() throws Exception
	{
		// Unlike the single-list DAO, results are sorted by title. For example, parameterTypeId 5
		// returns the values with pid 5 sorted by title, and 0 returns every value sorted the same
		// way.
		return (parameterTypeId > 0) ? super.list( "pid=?", "title", parameterTypeId ) : super.list( null, "title" );
	}
}
