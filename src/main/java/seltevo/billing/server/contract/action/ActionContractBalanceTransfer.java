/*
 * Transfers a contract's balance through BalanceService on the given date. The target amounts come
 * from the "distribution" parameter, a list of "contractId:amount" pairs parsed into
 * BalanceDistributeData objects.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.common.Utils;

/**
 * Перенос баланса лицевого счета
 */
public class ActionContractBalanceTransfer
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		// The "cid" parameter overrides the action's contract id, with -1 when it is absent.
		setContractId( getIntParameter( "cid", -1 ) );
		Date date = getDateParameter( "date" );

		String distribution = getParameter( "distribution" );

		List<BalanceDistributeData> paymentDistribution = new ArrayList<>();

		if( Utils.notBlankString( distribution ) )
		{
			for( String pair : Utils.toList( distribution ) )
			{
				// Each pair is split on ':'; a pair with anything other than two parts is skipped,
				// and an amount that does not parse becomes zero. For example, "12:100.50" gives
				// contract 12 with amount 100.50.
				String[] tokens = pair.split( "\\:" );

				if( tokens.length == 2 )
				{
					int contractId = Utils.parseInt( tokens[0] );

					BalanceDistributeData data = new BalanceDistributeData();

					data.setAmout( Utils.parseBigDecimal( tokens[1], BigDecimal.ZERO ) );
					paymentDistribution.add( data );
					data.setContractId( contractId );
				}
			}
		}

		BalanceService balanceService = context.getService( BalanceService.class, 0 );
		// An empty distribution list is still passed on, together with the fixed false flag.
		balanceService.contractBalanceTransfer( getContractId(), date, paymentDistribution, false );
	}
}
