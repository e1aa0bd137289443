/*
 * Supplies the face values that the ContractSubPanelModeFaceBase hooks ask for: a border caption,
 * the type key "face", the load action "ContractFace", a table header, and a choice list in which
 * id 0 titled "----" comes before ids 1 and 2.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.util.Arrays;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Лицо договора (физическое, юридическое) и история его смены.
 */
public class ContractSubPanel_Face
	extends ContractSubPanelModeFaceBase
{
	@Override
	protected String getBorderName()
	{
		return " Лицо ";
	}

	@Override
	protected String getTypePanel()
	{
		return "face";
	}

	@Override
	protected String getLoadAction()
	{
		return "ContractFace";
	}

	@Override
	protected List<IdTitle> getItems()
	{
		return Arrays.asList( new IdTitle( 0, "----" ), new IdTitle( 1, "Физическое" ), new IdTitle( 2, "Юридическое" ) );
	}

	@Override
	protected String getTableHeader()
	{
		return "Лицо";
	}
}
