/*
 * Manages named groups of contract parameters in contract_parameter_group_name. Reading a group
 * also loads its member parameters through a ContractParameterGroupAttrDao on the same connection.
 * Before a group row is removed, deletion checks that no contract and no contract pattern refers
 * to it.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Класс управления группами дополнительных параметров.
 */
public class ContractParameterGroupDao
	extends AbstractDirectoryIdDao<ContractParameterGroup>
{
	/**
	 * Uses this DAO's connection, so attribute reads run in the same session as the group query.
	 */
	private ContractParameterGroupAttrDao attrDao;

	public ContractParameterGroupDao( Connection con )
	{
		super( con, "contract_parameter_group_name", 0 );
		attrDao = new ContractParameterGroupAttrDao( con );
	}

	@Override
	protected ContractParameterGroup getFromRS( ResultSet rs ) throws SQLException, BGException
	{
		// атрибуты группы загружаются вместе с самой группой
		final int id = rs.getInt( "id" );
		// Each group row costs one extra query. A group id of 0 would make attrDao.list return
		// every parameter instead of the group's members.
		return new ContractParameterGroup()
			.setId( id )
			.setTitle( rs.getString( "title" ) )
			.setAttributeList( attrDao.list( id ) );
	}

	@Override
	protected void updateImpl( ContractParameterGroup contractParameterGroup )
		throws BGException, SQLException
	{
		// A positive id updates the title; otherwise a row is inserted and its generated key is
		// written back into the group. Only the title is stored here; membership is saved through
		// the attribute DAO's updateLink.
		final boolean update = contractParameterGroup.getId() > 0;
		final String query = update ?
				"UPDATE " + tableName + " SET title=? WHERE id=?" :
				"INSERT INTO " + tableName + " (title) VALUES (?)";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, contractParameterGroup.getTitle() );
			if( update ) ps.setInt( 2, contractParameterGroup.getId() );

			ps.executeUpdate();
			if( !update )
				contractParameterGroup.setId( ServerUtils.lastInsertId( ps ) );
		}
	}

	@Override
	protected int deleteImpl( int id ) throws BGException, SQLException
	{
		// Both checks throw BGMessageException before anything is deleted. Contracts are checked
		// first, so when both contracts and patterns use the group, the message names contracts.
		checkContractUsed( id );
		checkContractPatternUsed( id );
		final int result = super.deleteImpl( id );
		final String query = "DELETE FROM " + tableName + " WHERE gid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		return result;
	}

	/**
	 * Проверка используется ли удаляемая группа параметров в договорах.
	 * @param id идентификатор группы параметров
	 * @throws SQLException ошибка базы данных
	 * @throws BGException ошибка бизнес-логики
 	 */
	private void checkContractUsed( int id ) throws SQLException, BGException
	{
		// The ContractDao is closed by try-with-resources once the count has been read.
		try(
			ContractDao contractDao = new ContractDao( con, 0 );
		)
		{
			boolean found = contractDao.getCountByParameterGroupId( id ) > 0;
			if( found )
			{
				throw new BGMessageException(
					"Удаление невозможно, группа используется в договорах." );
			}
		}
	}

	/**
	 * Проверка используется ли удаляемая группа параметров в шаблонах договоров.
	 * @param id идентификатор группы параметров
	 * @throws SQLException ошибка базы данных
	 * @throws BGMessageException группа используется
 	 */
	private void checkContractPatternUsed( int id ) throws SQLException, BGMessageException
	{
		// Any positive count of patterns that refer to the group blocks the deletion.
		if( new ContractPatternDao( con ).getCountByParameterGroupId( id ) > 0 )
			throw new BGMessageException( "Удаление невозможно, группа используется в шаблонах договора." );
	}

	@Override
	public ContractParameterGroup getDirectoryItem( String title ) throws Exception
	{
		return super.get( "title=?", title );
	}

	public List<ContractParameterGroup> directoryItems() throws Exception
	{
		// Lists all groups with no sort column given; each group is loaded together with its
		// parameters.
		return super.list( null, null );
	}
}
