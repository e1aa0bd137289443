/*
 * Tariff tree node that caps how much of a service amount passes to its children within a period,
 * and hands any surplus on as a new zero-cost entry. execute checks the request's cost and, in the
 * tariff-option modes, the contract option. processRange then picks the period window from
 * periodMode or proportionType, and calculateProportion scales the configured limit.
 * addRangedTraffic asks the context's ranged traffic manager how much fits. The part that fits is
 * written into the current cost before the children run, and the remainder becomes the request's
 * current cost afterwards; when nothing fits, the children are skipped and an option deactivation
 * may be queued.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.enums.TrafficRangeMode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeHolder;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;

/**
 * Узел, предназначенный для отслеживания объемов трафика,
 * пересекающих заданные пороги с учетом различных периодов.
 */
public class RangeTreeNode<R extends AbstractTariffRequest<S>,
							W extends TariffWorkerContext,
							S extends ServiceCost>
extends TariffTreeNode<R, TariffContext, TreeContext, W>
{
	/**
	 * Values for proportionType, read from the modeType parameter; TYPE_ABSOLUTELY takes the
	 * accounting period and the full limit, while the others scale the limit in
	 * calculateProportion.
	 */
	public static final int TYPE_ABSOLUTELY = 1;
	public static final int TYPE_TARIFF = 2;
	public static final int TYPE_TARIFF_AND_STATUS = 3;
	public static final int TYPE_TARIFF_OPTION = 4;
	public static final int TYPE_TARIFF_OPTION_COUNT = 5;

	/**
	 * Code of a TrafficRangeMode, read from the mode parameter; it picks the period window, and in
	 * both tariff-option modes it makes execute require the option on the contract.
	 */
	protected int periodMode;
	protected int proportionType;
	/**
	 * Autoboxed from an int default of 0, so never null; used as the key into the request's tariff
	 * option map.
	 */
	protected Integer tariffOptionId;
	/**
	 * Configured limit before scaling; 0 lets everything through without counting, and it is -1
	 * when the amount parameter is absent.
	 */
	protected long maxAmount;
	/**
	 * When true, a range that lets nothing through queues a deactivation of the contract option,
	 * but only in realtime.
	 */
	protected boolean tariffOptionDeactivate;
	protected int labelId;

	public RangeTreeNode( int id, ParameterMap params )
	{
		super( id, params );

		// The amount is converted through getServiceAmount only when both type and amount are
		// given; otherwise the raw value, possibly -1, is kept.
		int amountType = params.getInt( "type", -1 );
		long amount = params.getLong( "amount", -1 );
		if( amountType >= 0 && amount >= 0 )
		{
			this.maxAmount = getServiceAmount( amountType, amount );
		}
		else
		{
			this.maxAmount = amount;
		}

		this.periodMode = params.getInt( "mode", 0 );
		this.proportionType = params.getInt( "modeType", 0 );
		this.tariffOptionId = params.getInt( "tariffOptionId", 0 );
		// Any positive parameter value turns deactivation on.
		this.tariffOptionDeactivate = params.getInt( "tariffOptionDeactivate", 0 ) > 0;
		this.labelId = params.getInt( "labelId", 0 );
	}

	public int getPeriodMode()
	{
		return periodMode;
	}

	public int getProportionType()
	{
		return proportionType;
	}

	public Integer getTariffOptionId()
	{
		return tariffOptionId;
	}

	public long getMaxAmount()
	{
		return maxAmount;
	}

	public boolean isTariffOptionDeactivate()
	{
		return tariffOptionDeactivate;
	}

	public int getLabelId()
	{
		return labelId;
	}

	@Override
	public int execute( final Long treeNodeId,
						final Long parentTreeNodeId,
						final R req,
						final TariffTreeNodeHolder holder,
						final TariffContext ctx,
						final TreeContext treeContext,
						final W workerContext )
	{
		ServiceCost cost = req.serviceCost;

		getLogger().debug("RangeTreeNode:execute() labelId = {}; maxAmount = {}; cost = {}", labelId, maxAmount, cost);

		// A missing cost, or one flagged amountNull, skips this node and its children and returns
		// 0 without calling postExecute.
		if( cost == null )
		{
			getLogger().debug("RangeTreeNode:execute() cost == null");
			return 0;
		}

		if( cost.amountNull )
		{
			getLogger().debug("RangeTreeNode:execute() cost.amountNull == true");
			return 0;
		}

		int result = 0;

		try
		{
			ContractTariffOptionList.OptionItem contractTariffOption = null;
			getLogger().debug("RangeTreeNode:execute() periodMode = {}", periodMode);
			// Both tariff-option modes need the option in the request's map under tariffOptionId;
			// processRange relies on it being non-null for its window and proportion.
			if( periodMode == TrafficRangeMode.TARIFF_OPTION.getCode()
				|| periodMode == TrafficRangeMode.NON_PERSISTENT_TARIFF_OPTION.getCode() )
			{
				Map<Integer, ContractTariffOptionList.OptionItem> options = req.getTariffOptionMap();
				ContractTariffOptionList.OptionItem contractOption;
				if( options == null || ( contractOption = options.get( tariffOptionId ) ) == null )
				{
					return 0; // нет такой опции в договоре - пропускаем диапазон и потомков
				}
				contractTariffOption = contractOption;
			}

			getLogger().debug("RangeTreeNode:execute() contractTariffOption = {}", contractTariffOption);

			result = processRange( treeNodeId, req, holder, ctx, treeContext, workerContext, contractTariffOption);
		}
		catch( BGException ex )
		{
			// The result stays 0, so postExecute still runs as for a range that let nothing
			// through.
			logError( ex );
		}

		return postExecute( treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext, result );
	}

	/**
	 * Returns 1 when the children ran and 0 otherwise; on 1 it rewrites the current cost to the
	 * amount taken and adds a new cost for the rest.
	 */
	private int processRange(final Long treeNodeId, final R req, final TariffTreeNodeHolder holder, final TariffContext ctx, final TreeContext treeContext, final W workerContext, final ContractTariffOptionList.OptionItem contractTariffOption) throws BGException{
		ServiceCost cost = req.serviceCost;
		int result = 0;
		long amount = cost.getAmount();
		long delta = 0;

		// 0 when no option is in play; it is passed on as the option key, and deactivation needs
		// it positive.
		int contractTariffOptionId = contractTariffOption != null ? contractTariffOption.contractOptionId : 0;

		getLogger().debug("RangeTreeNode:processRange() contractTariffOptionId = {}; amount = {}; maxAmount = {}; cost = {}", contractTariffOptionId, amount, maxAmount, cost);

		// A zero limit sends the whole amount to the children without counting; delta stays 0, so
		// the follow-up cost is flagged amountNull.
		if( maxAmount == 0 )
		{
			result = 1;
		}
		else
		{
			long periodMillisFrom = 0;
			long periodMillisTo = 0;
			// Shadows the field: this local holds the limit scaled for this request, while
			// calculateProportion reads the configured field.
			long maxAmount;

			// Absolute mode ignores periodMode and uses the accounting period.
			if( proportionType == TYPE_ABSOLUTELY )
			{
				periodMillisFrom = req.accountingPeriodMillisFrom;
				periodMillisTo = req.accountingPeriodMillisTo;
			}
			else
			{
				TrafficRangeMode trafficRangeMode = TrafficRangeMode.getTrafficRangeModeByCode( periodMode );

				switch( trafficRangeMode )
				{
					case MONTH:
					case NON_PERSISTENT_MONTH:
					{
						// The calendar is cloned so the request's time is left as it was; for
						// example, the 15th at 14:20 gives the 1st at 00:00:00.000 through the
						// last day at 23:59:59.999, one millisecond before the next month.
						Calendar time = (Calendar) req.getTime().clone();
						TimeUtils.clear_HOUR_MIN_MIL_SEC( time );

						time.set( Calendar.DAY_OF_MONTH, 1 );
						periodMillisFrom = time.getTimeInMillis();
						time.add( Calendar.MONTH, 1 );
						time.add( Calendar.MILLISECOND, -1 );
						periodMillisTo = time.getTimeInMillis();
					}
					break;
					case DAY:
					case NON_PERSISTENT_DAY:
					{
						Calendar time = (Calendar) req.getTime().clone();
						TimeUtils.clear_HOUR_MIN_MIL_SEC( time );

						periodMillisFrom = time.getTimeInMillis();
						time.add( Calendar.DAY_OF_MONTH, 1 );
						time.add( Calendar.MILLISECOND, -1 );
						periodMillisTo = time.getTimeInMillis();
					}
					break;
					case HOUR:
					case NON_PERSISTENT_HOUR:
					{
						Calendar time = (Calendar) req.getTime().clone();
						// Only minutes and smaller fields are cleared, so the window is the
						// current whole hour, ending at :59:59.999.
						TimeUtils.clear_MIN_MIL_SEC( time );

						periodMillisFrom = time.getTimeInMillis();
						time.add( Calendar.HOUR_OF_DAY, 1 );
						time.add( Calendar.MILLISECOND, -1 );
						periodMillisTo = time.getTimeInMillis();
					}
					break;
					case TARIFF_OPTION:
					case NON_PERSISTENT_TARIFF_OPTION:
					{
						// contractTariffOption is non-null here in both tariff-option modes, where
						// execute looked it up.
						periodMillisFrom = contractTariffOption.timeFrom;
						periodMillisTo = contractTariffOption.timeTo;
					}
					break;
					default:
						getLogger().warn( "trafficRangeMode == {} for periodMode = {}", trafficRangeMode, periodMode );
						// попробуем использовать расчетный период
						periodMillisFrom = req.accountingPeriodMillisFrom;
						periodMillisTo = req.accountingPeriodMillisTo;
				}
			}

			// Example: a configured limit of 1000 with TYPE_TARIFF and a tariff share of 0.5 gives
			// 500 for this window.
			maxAmount = calculateProportion( req, contractTariffOption, periodMillisFrom, periodMillisTo );

			// The manager reports how much of amount fits under the limit; the branches below act
			// on the sign of that value.
			long takedAmount = addRangedTraffic( ctx, workerContext, req, contractTariffOptionId, treeNodeId, maxAmount, amount );

			getLogger().debug("RangeTreeNode:processRange() takedAmount = {}; amount = {}; maxAmount = {}", takedAmount, amount, maxAmount);

			// Example: an amount of 100 with 30 taken gives 30 to the children and passes on a
			// delta of 70.
			if( takedAmount > 0 )
			{
				delta = amount - takedAmount;
				amount = takedAmount;

				getLogger().debug("RangeTreeNode:processRange() delta = {}; amount = {}", delta, amount);

				result = 1;
			}
			else if( takedAmount == 0 )
			{
				assert amount == 0;
				delta = 0;

				result = 1;
			}
			else if( takedAmount == -1 )
			{
				delta = 0;
				result = 0;
			}
			else
			{
				// прочие отрицательные значения: в диапазон уходит takedAmount + 1
				long overlimit = takedAmount + 1;

				if( amount >= 0 )
				{
					delta = amount;
					amount = overlimit;
				}
				else
				{
					delta = 0;
					amount = overlimit;
				}

				result = 1;
			}
		}

		getLogger().debug("RangeTreeNode:processRange() delta = {}; result = {}", delta, result);

		if( result == 1 )
		{
			// передается дальше дельта
			int serviceId = cost.getServiceId();

			// The children see only the part inside the range.
			cost.setAmount( amount );

			executeChildren( treeNodeId, req, holder, ctx, treeContext, workerContext );

			getLogger().debug("RangeTreeNode:processRange() serviceId = {}; delta = {}; cost = {}", serviceId, delta, cost);

			// The remainder goes into a separate zero-cost entry for the same service and becomes
			// the current cost, so nodes run after this one see only the surplus.
			ServiceCost newCost = cost.newCost();
			newCost.setServiceId( serviceId );
			newCost.setAmount( delta );
			newCost.setCost( BigDecimal.ZERO );
			if( delta == 0 )
			{
				// прошли 0 трафика дальше
				newCost.amountNull = true;
			}

			req.addServiceCost( (S) newCost );
			req.serviceCost = (S) newCost;
		}
		else if( tariffOptionDeactivate && contractTariffOptionId > 0 )
		{
			if( ctx.realtime )
			{
				assert periodMode == TrafficRangeMode.TARIFF_OPTION.getCode()
					|| periodMode == TrafficRangeMode.NON_PERSISTENT_TARIFF_OPTION.getCode();
				getLogger().info( "Sending event to deactivate option {} for contract {}", contractTariffOptionId, req.getContractId() );

				// publishAfterCommit ties the event to the commit of the worker's transaction.
				workerContext.publishAfterCommit( new TariffOptionDeactivateEvent( req.getContractId(), 0, contractTariffOptionId ) );
			}
		}
		return result;
	}

	/**
	 * Scales the configured limit by the share of the window covered by the tariff, by the tariff
	 * less suspended periods, or by the option's lifetime; TYPE_TARIFF_OPTION_COUNT multiplies it
	 * by the count returned for the option instead, and any other type keeps it as it is.
	 */
	private long calculateProportion(final R req, final ContractTariffOptionList.OptionItem contractTariffOption, final long periodMillisFrom, final long periodMillisTo) {
		final long maxAmount;
		switch(proportionType)
		{
			case TYPE_TARIFF:
			{
				final float part = req.getTariffTreeSetEntry().getPartOnPeriod( periodMillisFrom, periodMillisTo );
				// Shares outside 0 to 1 are only logged and still used.
				if( part < 0 || part > 1 )
				{
					getLogger().error( "Part t " + part );
				}
				// The long cast truncates: a limit of 999 with a share of 0.5 gives 499.
				final long amount = (long)( this.maxAmount * part );

				maxAmount = amount;
			}
			break;
			case TYPE_TARIFF_AND_STATUS:
			{
				final float part = req.getTariffTreeSetEntry().getPartOnPeriod( periodMillisFrom, periodMillisTo, req.suspendedPeriodList );
				if( part < 0 || part > 1 )
				{
					getLogger().error( "Part t&s " + part );
				}
				final long amount = (long)( this.maxAmount * part );

				maxAmount = amount;
			}
			break;
			case TYPE_TARIFF_OPTION:
			{
				// Needs contractTariffOption, which execute supplies only in the two tariff-option
				// modes.
				final float part = TimeUtils.getPart( contractTariffOption.timeFrom, contractTariffOption.timeTo, periodMillisFrom, periodMillisTo );
				if( part < 0 || part > 1 )
				{
					getLogger().error( "Part o " + part );
				}
				final long amount = (long)( this.maxAmount * part );

				maxAmount = amount;
			}
			break;
			case TYPE_TARIFF_OPTION_COUNT:
			{
				// The limit is scaled by the number of option activations in the period.
				final long count = req.getContractTariffOptions().count( contractTariffOption.id, periodMillisFrom, periodMillisTo );

				final float part = TimeUtils.getPart( contractTariffOption.timeFrom, contractTariffOption.timeTo, periodMillisFrom, periodMillisTo );
				if( part < 0 || part > 1 )
				{
					getLogger().error( "Part o " + part );
				}
				// Example: a limit of 1000 and a count of 3 give 3000.
				final long amount = this.maxAmount * count;

				maxAmount = amount;
			}
			break;
			default:
				maxAmount = this.maxAmount;

		}
		return maxAmount;
	}

	/**
	 * Overridable hook that passes the contract, accounting period, option key, node, periodMode,
	 * request time, scaled limit and amount to the context's ranged traffic manager.
	 */
	protected long addRangedTraffic( final TariffContext ctx,
									 final W workerContext,
									 final R req,
									 final int contractTariffOptionId,
									 final long treeNodeId,
									 final long maxAmount,
									 final long amount )
	throws BGException
	{
		return ctx.rangedTrafficManager.addRangedTraffic( workerContext,
														  req.getContractId(),
														  req.accountingPeriodId,
														  contractTariffOptionId,
														  treeNodeId,
														  periodMode,
														  0,
														  req.getTime(),
														  maxAmount,
														  amount,
														  ctx.rangedTrafficManager,
														  null,
														  null
														  );
	}

	/**
	 * Throws on every call, so this node runs only through execute.
	 */
	@Override
	protected int executeImpl( final Long treeNodeId,
							   final Long parentTreeNodeId,
							   final R request,
							   final TariffContext context,
							   final TreeContext treeContext,
							   final W workerContext)
	{
		// override TariffTreeNode.executeImpl() lead to use execute() instead
		throw new UnsupportedOperationException();
	}
}
