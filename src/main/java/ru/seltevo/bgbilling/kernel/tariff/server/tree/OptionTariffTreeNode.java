/*
 * Tariff-tree node that passes when the contract has the configured tariff options at the request
 * time, either any of them or all of them depending on the mode. Passing parents are recorded in a
 * per-request set that all nodes of this class share. That set also limits a node with no options
 * to one pass per parent.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public class OptionTariffTreeNode
	extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
	private final Set<Integer> options;

	/** true - хотя бы одна опция; false - все опции*/
	private final boolean modeOr;

	public OptionTariffTreeNode(int treeId, ParameterMap config)
	{
		super(treeId, config);
		options = new HashSet<>(Utils.toIntegerList(config.get("options", "")));
		// A mode of 0, which is also the default, means any option; every other value means all
		// options.
		modeOr = config.getInt("mode", 0) == 0;
	}

	@Override
	protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext ctx, TreeContext treeContext, ThreadContext workerContext)
	{
	    // если опции не выбраны, то выполняемся только 1 раз для родительского узла
		if( this.options.size() == 0 )
		{
			Set<Long> acceptedSet = req.getAcceptedSet( OptionTariffTreeNode.class );
			// Once any node of this class has recorded this parent, including an option node that
			// matched, this branch returns 0 for it.
			if( !acceptedSet.contains( parentTreeNodeId ) )
			{
				acceptedSet.add( parentTreeNodeId );
				return 1;
			}

			return 0;
		}

        // This local list shadows the field; this.options below is the configured set.
        final ContractTariffOptionList options = ctx.getContractTariffOptionList(req.getConnectionSet(), req.getContractId());
        // нет ни одной опции
        if( options == null )
        {
            return 0;
        }

		if( modeOr )
		{
			if( !options.contains(TimeUtils.convertCalendarToDate(req.getTime()).getTime(), this.options) )
			{
				return 0;
			}
		}
		else
		{
			if( !options.containsAll(TimeUtils.convertCalendarToDate(req.getTime()), this.options) )
			{
				return 0;
			}
		}

		Set<Long> acceptedSet = req.getAcceptedSet( OptionTariffTreeNode.class );
		acceptedSet.add( parentTreeNodeId );

		return 1;
	}
}
