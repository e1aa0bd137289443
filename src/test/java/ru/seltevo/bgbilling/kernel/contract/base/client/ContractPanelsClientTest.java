/*
 * Builds Swing client components without a server and checks how they pick up data. A status log
 * reads the contract of the section it is added to, a combo box selects a domain by id, report
 * rows are joined into text, and the object directory editor lists its directories.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.client.DirectoryEditor;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusLogPanel;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Разделы договора в клиенте: история статусов в договоре своего раздела, домен по коду, строки отчёта
 * дополнительного действия, список справочников объектов.
 */
public class ContractPanelsClientTest
{
	@Test
	public void statusLogTakesTheContractOfItsSection()
	{
		BGPanel section = new BGPanel();
		section.setContractId( 7 );
		StatusLogPanel log = new StatusLogPanel();
		// The contract id 7 is set on the section before the log is added, and the log's context
		// must report it.
		section.add( log );
		assertEquals( 7, log.getContext().getContractId() );
	}

	@Test
	public void domainIsSelectedByItsId()
	{
		Domain second = new Domain().setId( 2 ).setTitle( "Второй" );
		BGUComboBox<Domain> box = new BGUComboBox<>();
		box.setData( List.of( new Domain().setTitle( "----" ), new Domain().setId( 1 ).setTitle( "Первый" ), second ) );
		// An int is passed and the item with id 2 must be selected; assertSame requires the very
		// instance from the list.
		box.setSelectedItem( 2 );
		assertSame( second, box.getSelectedItem() );
	}

	@Test
	public void additionalActionReportShowsItsRows()
	{
		Document doc = XMLUtils.parseDocument( "<data><report><row text=\"первая\"/><row text=\"вторая\"/></report></data>" );
		// Each row's text attribute becomes one line ending in a newline, giving
		// "первая\nвторая\n".
		assertEquals( "первая\nвторая\n", ClientUtils.linesToString( XMLUtils.selectElement( doc.getDocumentElement(), "report" ) ) );
	}

	@Test
	public void objectDirectoriesAreListed()
	{
		// The editor must show three entries in the first list found in its component tree.
		assertEquals( 3, list( new DirectoryEditor() ).getModel().getSize() );
	}

	/**
	 * Searches the component tree depth first, in component order, and returns the first BGUList
	 * found, or null when there is none.
	 */
	private static BGUList<?> list( Container container )
	{
		for( Component component : container.getComponents() )
		{
			BGUList<?> result = component instanceof BGUList<?> list ? list : component instanceof Container inner ? list( inner ) : null;
			if( result != null )
			{
				return result;
			}
		}
		return null;
	}
}
