/*
 * Reads id-title pairs of a contract's parameter values from a table named by the caller, taking
 * each title from contract_parameters_pref through a left join on the parameter id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ContractParameterDao extends AbstractDaoConstant
{
	public ContractParameterDao( Connection con )
	{
		super( con );
	}

	/**
	 * Получание списка дополнительных парамертов для договора.
	 * @param contractId идентификатор договора
	 * @param tableName имя таблицы
	 * @param parameterIds список идентификаторов параметров
	 * @return список дополнительных параметров.
	 * @throws SQLException ошибка базы данных
	 */
	public List<IdTitle> getParameterTitles( int contractId, String tableName, List<Integer> parameterIds )
		throws SQLException
	{
		// The table name is spliced into the SQL text, so it must name a table with cid and pid
		// columns. A value with no matching pref row still comes back, with a null title.
		Objects.requireNonNull( tableName, "tableName must not be not null" );
		final List<IdTitle> result = new ArrayList<>();
		final String query =
				"SELECT param.pid AS id, pref.title "
				+ "AS title FROM " + tableName
				+ " AS param LEFT JOIN contract_parameters_pref AS pref ON param.pid=pref.id "
				+ "WHERE param.cid=?" +
				( parameterIds != null && !parameterIds.isEmpty() ?
					" AND param.pid IN ( " + Utils.toString( parameterIds ) + " )" : "" );
		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
					result.add( new IdTitle( rs.getInt( "id" ), rs.getString( "title" ) ) );
			}
		}
		return result;
	}
}
