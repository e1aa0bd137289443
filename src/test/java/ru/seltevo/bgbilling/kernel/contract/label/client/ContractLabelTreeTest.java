package ru.seltevo.bgbilling.kernel.contract.label.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;

/**
 * Групповая операция «метки» и раздел групп договора берут выбранные метки вместе с папками.
 */
public class ContractLabelTreeTest
{
	private static List<ContractLabelItem> items()
	{
		return List.of(
			new ContractLabelItem().setId( 1 ).setTitle( "Группы" ).setParentId( 0 ).setContractLabelType( ContractLabelType.GROUP ),
			new ContractLabelItem().setId( 5 ).setTitle( "VIP" ).setParentId( 1 ).setContractLabelType( ContractLabelType.GROUP_ITEM ),
			new ContractLabelItem().setId( 7 ).setTitle( "Юр. лица" ).setParentId( 1 ).setContractLabelType( ContractLabelType.GROUP_ITEM ) );
	}

	@Test
	public void selectedWithParents()
	{
		ContractLabelTree tree = new ContractLabelTree( true, false, false );
		tree.setData( items() );
		tree.setSelectedIds( List.of( 5 ) );

		assertEquals( List.of( 5 ), tree.getSelectedIds() );
		assertEquals( List.of( 1, 5 ), tree.getSelectedItems( true ) );

		Set<Integer> parents = new HashSet<>();
		tree.addParents( items().get( 2 ), parents );
		assertEquals( Set.of( 1 ), parents );
	}
}
