/*
 * Checks ContractLabelTree selection on a small in-memory label tree and on labels read from the
 * database. Selected ids are the checked labels. getSelectedItems with true also returns the
 * folders above them, and addParents collects an item's ancestors.
 */
package ru.seltevo.bgbilling.kernel.contract.label.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;

/**
 * Групповая операция «метки» и раздел групп договора берут выбранные метки вместе с папками;
 * выделенная, но не отмеченная метка не выбрана; метка из таблицы видна рядом с корнями дерева.
 */
public class ContractLabelTreeTest
{
	/**
	 * One root folder with id 1 and two labels, 5 and 7, under it; each call builds new objects.
	 */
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
		// Highlighting a row must not change the checked ids, so getSelectedIds still returns only
		// 5.
		tree.setSelectionRow( 2 );

		assertEquals( List.of( 5 ), tree.getSelectedIds() );
		// Label 5 lies under folder 1, so the list with folders is 1 then 5.
		assertEquals( List.of( 1, 5 ), tree.getSelectedItems( true ) );

		Set<Integer> parents = new HashSet<>();
		// Item 7 has parent 1 and folder 1 has parent 0, so the set holds only 1.
		tree.addParents( items().get( 2 ), parents );
		assertEquals( Set.of( 1 ), parents );
	}

	@Test
	public void labelFromTheTableIsListed()
		throws Exception
	{
		try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
															System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
			 Statement st = con.createStatement() )
		{
			// The row gets parent 100 and type 3. Auto-commit stays on for this connection, so the
			// row is committed and removed by the delete in finally.
			st.executeUpdate( "INSERT INTO contract_label SET parent_id=100, type=3, title='label-tree-test'", Statement.RETURN_GENERATED_KEYS );
			int id;
			try( ResultSet rs = st.getGeneratedKeys() )
			{
				rs.next();
				id = rs.getInt( 1 );
			}
			try
			{
				ContractLabelTree tree = new ContractLabelTree();
				tree.setData( new ContractLabelDao( con ).getContractLabelItemList( false ) );
				// Ids 1, 100 and the new label's id must come back in the same order.
				tree.setSelectedIds( List.of( 1, 100, id ) );
				assertEquals( List.of( 1, 100, id ), tree.getSelectedIds() );
			}
			finally
			{
				st.executeUpdate( "DELETE FROM contract_label WHERE id=" + id );
			}
		}
	}
}
