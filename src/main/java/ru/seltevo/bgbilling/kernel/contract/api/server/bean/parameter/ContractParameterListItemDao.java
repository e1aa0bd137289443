/*
 * Keeps the selectable values of list-type contract parameters in
 * contract_parameter_type_7_values; each row holds a title, the owning parameter id pid and an
 * inUse flag. The parameterTypeId given to the constructor only narrows directoryItems; reads,
 * saves and deletes do not use it. A value cannot be deleted while contract_parameter_type_7 has a
 * row whose pid equals the value's id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ContractParameterListItemDao
	extends AbstractDirectoryIdDao<ContractParameterListItem>
{
	/**
	 * Zero or less means no filter, and directoryItems then returns the values of every parameter.
	 */
	private int parameterTypeId;

	public ContractParameterListItemDao( Connection con, int parameterTypeId )
	{
		super( con, "contract_parameter_type_7_values", 0 );
		this.parameterTypeId = parameterTypeId;
	}

	@Override
	protected ContractParameterListItem getFromRS( ResultSet rs ) throws SQLException, BGException
	{
		final ContractParameterListItem result = new ContractParameterListItem();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setParameterId( rs.getInt( "pid" ) );
		result.setInUse( rs.getBoolean( "inUse" ) );
		return result;
	}

	@Override
	protected void updateImpl( ContractParameterListItem contractParameterListItem )
		throws BGException, SQLException
	{
		// A positive id means update, otherwise an insert whose generated key is written back into
		// the item. The running index binds the id as the fourth parameter only on update, because
		// the INSERT has three placeholders.
		final boolean update = contractParameterListItem.getId() > 0;
		final String query = update ?
				"UPDATE " + tableName + " SET title=?, pid=?, inUse=? WHERE id=?" :
				"INSERT INTO " + tableName + " (title, pid, inUse) VALUES (?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setString( index++, contractParameterListItem.getTitle() );
			ps.setInt( index++, contractParameterListItem.getParameterId() );
			ps.setBoolean( index++, contractParameterListItem.isInUse() );
			if( update )
				ps.setInt( index++, contractParameterListItem.getId() );

			ps.executeUpdate();
			if( !update )
				contractParameterListItem.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	@Override
	protected int deleteImpl( int id ) throws BGException, SQLException
	{
		// One matching row is enough to block the delete; LIMIT 1 keeps the check to a single row.
		final String query =
			"SELECT cid FROM contract_parameter_type_7 WHERE pid=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			boolean isUsed = false;
			ps.setInt( 1, id );
			try( ResultSet rs =	ps.executeQuery() )
			{
				isUsed = rs.next();
			}
			if( isUsed )
				throw new BGException( "Нельзя удалить данное значение, т.к. оно используется.", "list.value.deleteError.isUsed" );
		}
		return super.deleteImpl( id );
	}

	@Override
	public ContractParameterListItem getDirectoryItem( String title ) throws Exception
	{
		return super.get( "title=?", title );
	}

	public List<ContractParameterListItem> directoryItems() throws Exception
	{
		// For example, parameterTypeId 12 lists only the values with pid 12; no sort column is
		// given in either case.
		return (parameterTypeId > 0) ? super.list( "pid=?", null, parameterTypeId ) : super.list( null, null );
	}
}
