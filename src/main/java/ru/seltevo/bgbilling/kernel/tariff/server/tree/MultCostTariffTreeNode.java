package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.BigDecimal;

import ru.seltevo.common.ParameterMap;

/**
 * Узел, умножающий стоимость конечного расчета на заданный коэффициент. По умолчанию значение равно "1".
 * Если указан режим "var", то значение берется из связанной с договором переменной тарификатора.
 * Если там значение не задано, используется значение, заданное в узле.
 */
public class MultCostTariffTreeNode
	extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
	/** множитель */
	private final BigDecimal multiplicand;
	
	/** const - константа; var - переменная договора */
	protected final String multMode;
	
	/** используется при multMode.equals("var") */
	protected final int tariffVarId;

	public MultCostTariffTreeNode(int treeId, ParameterMap config)
	{
		super(treeId, config);
        // Without "value" the factor is 1, which leaves the cost unchanged.
        multiplicand = config.getBigDecimal("value", BigDecimal.ONE );
        multMode = config.get( "multMode", "const" );
        tariffVarId = config.getInt( "tariffVarId", 0 );

        if( getLogger().isDebugEnabled())
		{
   			getLogger().debug("multiplicand={}; multMode={}; tariffVarId={}", multiplicand, multMode, tariffVarId);
		}
	}

	@Override
	public int executeImpl( Long treeNodeId, AbstractTariffRequest<?> tariffRequest, TariffContext tariffContext )
	{
		// A null cost is left alone and the node returns 0, so children see no multiplication.
		if( tariffRequest.serviceCost.cost != null )
		{
			BigDecimal inMultiplicand = multiplicand;

			if( "var".equals( multMode ) )
			{
				// In "var" mode an unset contract variable falls back to the node's own factor; a
				// non-numeric value throws NumberFormatException.
				String value = tariffRequest.getContractTariffVarValue( tariffVarId );
				if( value != null )
				{
					inMultiplicand = new BigDecimal( value );
				}
			}

			if( getLogger().isDebugEnabled() )
			{
				getLogger().debug( "tariffRequest.serviceCost.cost(before)={}", tariffRequest.serviceCost.cost );
			}

			// Rounding follows tariffContext.mc. For example, a cost of 100.00 with factor 1.5
			// gives 150.000.
			tariffRequest.serviceCost.cost = tariffRequest.serviceCost.cost.multiply( inMultiplicand, tariffContext.mc );

			if( getLogger().isDebugEnabled() )
			{
				getLogger().debug( "tariffRequest.serviceCost.cost(after) = " + tariffRequest.serviceCost.cost );
			}

			return 1;
		}
		return 0;
	}
}
