/*
 * Stores the definitions of contract parameters in contract_parameters_pref and presents them as
 * entity attribute settings. getFromRS and updateImpl translate between the attribute model and
 * the stored data: the numeric types 1–11 and the flags bit mask. Group membership is kept in
 * contract_parameter_group. list(int) reads through that table, updateLink replaces a group's rows
 * in it, and deleteImpl refuses to remove a parameter that is still linked there. Each insert or
 * update through updateImpl resets the parameter history map held by ContractParameterManager.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Класс управления настройками дополнительных параметров договора.
 */
public class ContractParameterGroupAttrDao
	extends AbstractDirectoryIdDao<ContractParameterGroupAttr>
{
	public ContractParameterGroupAttrDao( Connection con )
	{
		super( con, "contract_parameters_pref", 0 );
	}

	/** Преобразование типа параметра договора в тип дополнительного аттрибута. */
	private static int toEntityType( int parameterType )
	{
		// A stored type outside 1–11 maps to 0. list(int) keeps only attributes whose mapped type
		// is above 0, so a row with an unmapped pt is skipped there.
		switch( parameterType )
		{
			case 1: return EntitySpecAttrType.TEXT.getCode();
			case 2: return EntitySpecAttrType.ADDRESS.getCode();
			case 3: return EntitySpecAttrType.EMAIL.getCode();
			case 4: return EntitySpecAttrType.SERVICING_PERSON.getCode();
			case 5: return EntitySpecAttrType.BOOLEAN.getCode();
			case 6: return EntitySpecAttrType.DATE.getCode();
			case 7: return EntitySpecAttrType.LIST.getCode();
			case 8: return EntitySpecAttrType.CONTRACT.getCode();
			case 9: return EntitySpecAttrType.PHONE.getCode();
			case 10: return EntitySpecAttrType.SEPARATOR.getCode();
			case 11: return EntitySpecAttrType.MULTILIST.getCode();
		}
		return 0;
	}

	/** Преобразование типа дополнительного аттрибута в тип параметра договора. */
	private static int toParameterType( int entitySpecAttrTypeId )
	{
		// get() throws if the code is not a known attribute type. A known type with no case here
		// maps to 0.
		switch( EntitySpecAttrType.optEntitySpecAttrType( entitySpecAttrTypeId ).get() )
		{
			case TEXT: return 1;
			case SERVICING_PERSON: return 4;
			case ADDRESS: return 2;
			case DATE: return 6;
			case LIST: return 7;
			case EMAIL: return 3;
			case CONTRACT: return 8;
			case BOOLEAN: return 5;
			case PHONE: return 9;
			case SEPARATOR: return 10;
			case MULTILIST: return 11;
		}
		return 0;
	}

	/**
	 * Преобразование текущей записи запроса в объект типа {@link ContractParameterGroupAttr}.
	 * @param rs результат выполнения запроса.
	 * @return объект типа {@link ContractParameterGroupAttr}.
	 * @throws SQLException ошибка базы данных
	 * @throws BGException ошибка логики
	 */
	@Override
	protected ContractParameterGroupAttr getFromRS( ResultSet rs ) throws SQLException, BGException
	{
		ContractParameterGroupAttr result = new ContractParameterGroupAttr();
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setType( toEntityType( rs.getInt( "pt" ) ) );
		result.setOrder( rs.getInt( "sort" ) );
		// Comments are not read from the row; every attribute loaded here gets an empty one.
		result.setComment( "" );

		// updateImpl uses the same bit layout: 1 is history, 2 customer write, 4 customer read and
		// 8 always visible. For example, flags 5 sets only history and customer read.
		final int flags = rs.getInt( "flags" );
		result.setHistory( ( flags & 1 ) > 0 );
		result.setCustomerWrite( ( flags & 2 ) > 0 );
		result.setCustomerRead( ( flags & 4 ) > 0 );
		result.setAlwaysVisible( ( flags & 8 ) > 0 );

		return result;
	}

	@Override
	protected void updateImpl( ContractParameterGroupAttr contractParameterGroupAttr )
		throws BGException, SQLException
	{
		// Builds the same mask that getFromRS decodes. For example, history plus always visible
		// gives 1|8 = 9, which is then written as a single byte.
		int flags = contractParameterGroupAttr.isHistory()?1:0;
		flags |= contractParameterGroupAttr.isCustomerWrite()?2:0;
		flags |= contractParameterGroupAttr.isCustomerRead()?4:0;
		flags |= contractParameterGroupAttr.isAlwaysVisible()?8:0;

		// An id of zero or below means a new row. On this path the caller's order is overwritten
		// with the next free position.
		if( contractParameterGroupAttr.getId() <= 0 )
		{
			// The next position is one past the highest sort, or 1 when the table is empty; for
			// example, sorts 1, 2 and 4 give 5.
			String query = "SELECT if ( isnull( max(sort) ), 1, max(sort) + 1 ) FROM " + tableName;
			try( PreparedStatement ps = con.prepareStatement( query );
				ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					contractParameterGroupAttr.setOrder( rs.getInt( 1 ) );
				}
			}

			query = "INSERT INTO " + tableName + " (title, sort, script, pt, flags) VALUES (?, ?, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, contractParameterGroupAttr.getTitle() );
				ps.setInt( 2, contractParameterGroupAttr.getOrder() );
				// The script column is written as an empty string on both the insert and the
				// update path.
				ps.setString( 3, "" );
				// The type is stored only here, on insert. The UPDATE below does not touch pt, so
				// an existing parameter keeps its stored type.
				ps.setInt( 4, toParameterType( contractParameterGroupAttr.getType() ) );
				ps.setByte( 5, ( byte )flags );
				ps.executeUpdate();

				// The generated key is written back into the passed object, so the caller sees the
				// new id after the call.
				contractParameterGroupAttr.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
		else
		{
			String query = "UPDATE " + tableName +
					" SET title=?, sort=?, script=?, flags=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setString( 1, contractParameterGroupAttr.getTitle() );
				ps.setInt( 2, contractParameterGroupAttr.getOrder() );
				ps.setString( 3, "" );
				ps.setByte( 4, ( byte )flags );
				ps.setInt( 5, contractParameterGroupAttr.getId() );
				ps.executeUpdate();
			}
		}

		// Reached only after the insert or update succeeds; an SQL failure throws before this
		// point, and the history map is then not reset.
		ContractParameterManager.resetParametersHistoryMap();
	}

	@Override
	public ContractParameterGroupAttr getDirectoryItem( String title ) throws Exception
	{
		return super.get( "title=?", title );
	}

	public List<ContractParameterGroupAttr> directoryItems() throws Exception
	{
		// Unlike list(int), no filter on the mapped type is applied here; rows are ordered by
		// sort.
		return super.list( null, "sort" );
	}

	/**
	 * Получание списка настроек дополнительных аттрибутов у которых идентификаторы находятся в списке <code>parameterIds</code>.
	 * @param parameterIds список идентификаторов дополнительных аттрибутов договора
	 * @return список настроек дополнительных аттрибутов.
	 */
	public List<ContractParameterGroupAttr> list( Set<Integer> parameterIds ) throws BGException
	{
		// A null or empty set returns an empty list without querying the database, so no empty IN
		// clause is ever built.
		return parameterIds != null && !parameterIds.isEmpty() ?
				super.list( "id IN ( " + Utils.toString( parameterIds ) + " )", "sort" ) :
				Collections.emptyList();
	}

	/**
	 * Получение списка дополнительных аттрибутов договра привязанный к группе с идентификатором <code>paramGroupId</code>.
	 * @param paramGroupId идентификатор группы
	 * @return список дополнительных аттрибутов.
	 */
	public List<ContractParameterGroupAttr> list( int paramGroupId ) throws SQLException, BGException
	{
		// Group id 0 means no group filter: every parameter in the table is read, ordered by sort.
		final boolean allAttr = paramGroupId == 0;

		final List<ContractParameterGroupAttr> result = new ArrayList<>();

		final String query =
			" SELECT * FROM " + tableName + " AS pref " +
			( allAttr ? "" : "WHERE id IN (SELECT pid FROM contract_parameter_group WHERE gid=?) " ) +
			"ORDER BY sort";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( !allAttr )
			{
				ps.setInt( 1, paramGroupId );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					final ContractParameterGroupAttr attr = getFromRS( rs );
					// Rows whose stored type has no mapping come back with type 0 and are left
					// out.
					if( attr.getType() > 0 )
					{
						result.add( attr );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Удаление записи об аттрибуте дополнительного параметра договора.
	 * @param id идентификатор аттрибута для удаления
	 * @return результат удаления.
	 * @throws BGException ошибка логики
	 * @throws SQLException ошибка базы данных
	 */
	@Override
	protected int deleteImpl( int id ) throws BGException, SQLException
	{
		// The link check runs first, so a parameter still in a group throws before any row is
		// removed.
		checkUsed( id );
		return super.deleteImpl( id );
	}

	/**
	 * Проверяет имеется ли параметр в группах параметров.
	 * @param id идентификатор атрибута дополнительного параметра
	 * @throws SQLException ошибка базы данных
	 * @throws BGMessageException параметр используется
	 */
	private void checkUsed( int id ) throws SQLException, BGMessageException
	{
		boolean found = false;
		// A single link row in contract_parameter_group with this pid is enough; LIMIT 1 stops at
		// the first match.
		final String query = "SELECT pref.* FROM contract_parameter_group as gr " +
				"LEFT JOIN " + tableName + " as pref ON pref.id=gr.pid " +
				"WHERE pref.id=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					found = true;
				}
			}
		}
		if( found )
		{
			throw new BGMessageException( "Удаление невозможно, параметр используется в группе параметров." );
		}
	}

	/**
	 * Replaces a group's membership as a whole. Every link row of the group is deleted, then one
	 * row per id in the set is batch-inserted, and SQL errors are wrapped in BGException. For
	 * example, group 4 with the set {2, 7} ends with exactly the rows (4,2) and (4,7).
	 */
	public void updateLink( int contractParameterGroupId, Set<Integer> parameterIds ) throws BGException
	{
		String query = "DELETE FROM contract_parameter_group WHERE gid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractParameterGroupId );
			ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
		// An empty set adds no rows, leaving the group with no parameters.
		query = "INSERT INTO contract_parameter_group SET gid=?, pid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractParameterGroupId );
			for( Integer id: parameterIds )
			{
				ps.setInt( 2, id );
				ps.addBatch();
			}
			ps.executeBatch();
		}
		catch( SQLException ex )
		{
			throw new BGException( ex );
		}
	}

	/**
	 * Writes each item's order to its row, running one UPDATE per item on the same prepared
	 * statement. Other columns are left as they are, and unlike updateImpl this does not reset the
	 * history map.
	 */
	public void updateOrderPosition( List<ContractParameterGroupAttr> list) throws BGException{
		String query = "UPDATE " + tableName +
				" SET sort=? WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for(ContractParameterGroupAttr groupAttr : list){
				ps.setInt( 1, groupAttr.getOrder() );
				ps.setInt( 2, groupAttr.getId() );
				ps.executeUpdate();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
