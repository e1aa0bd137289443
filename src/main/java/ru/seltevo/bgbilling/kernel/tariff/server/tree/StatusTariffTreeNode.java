/*
 * Tariff-tree node that passes only when the contract's status for the request's object, on the
 * request date, is one of the configured status ids.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class StatusTariffTreeNode extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
	private List<Integer> statusIds;

	public StatusTariffTreeNode( int treeId, ParameterMap config )
	{
		super( treeId, config );
		statusIds = new ArrayList<>();

		// With no ids in this list, every request gets 0.
		this.statusIds = Utils.toIntegerList( config.get("status", "") );
	}

	@Override
	protected int executeImpl( Long treeNodeId, AbstractTariffRequest<?> tariffRequest, TariffContext tariffContext )
	{
		try
		{
			// A new DAO is made on each call using the request's connection. The request time is
			// reduced to a date for the lookup.
			ContractStatusDao contractStatusDao = new ContractStatusDao( tariffRequest.getConnection() );
			LocalDate date = TimeUtils.convertDateToLocalDate(tariffRequest.getTime().getTime());

			ContractStatus contractStatus = contractStatusDao
					.getStatus( tariffRequest.getContractId(), tariffRequest.getObjectId(), date );

			if( contractStatus == null || !statusIds.contains( contractStatus.getStatus() ) )
				return 0;
		}
		catch( Exception ex )
		{
			// Any failure in the lookup is logged and treated as no match.
			logError( ex );
			return 0;
		}
		return 1;
	}
}
