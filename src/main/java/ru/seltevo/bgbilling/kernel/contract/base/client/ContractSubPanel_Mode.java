/*
 * Supplies the balance-mode values that the ContractSubPanelModeFaceBase hooks ask for: a border
 * caption, the type key "mode", the load action "ContractMode", a table header, and a choice list
 * in which id 0 titled "----" comes before ids 1 and 2.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.util.Arrays;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим баланса договора (дебет, кредит) и история его смены.
 */
public class ContractSubPanel_Mode
	extends ContractSubPanelModeFaceBase
{
	@Override
	protected String getBorderName()
	{
		return " Режим ";
	}

	@Override
	protected String getTypePanel()
	{
		return "mode";
	}

	@Override
	protected String getLoadAction()
	{
		return "ContractMode";
	}

	@Override
	protected List<IdTitle> getItems()
	{
		return Arrays.asList( new IdTitle( 0, "----" ), new IdTitle( 1, "Дебет" ), new IdTitle( 2, "Кредит" ) );
	}

	@Override
	protected String getTableHeader()
	{
		return "Режим";
	}
}
