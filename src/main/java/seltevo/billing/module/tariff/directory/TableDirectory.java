/*
 * Fills a tariff tree directory with id and title pairs from a database table. loadDir sends an
 * admin/PairsFromTable "list" request naming the table and its title column. It turns each
 * returned "item" element into an IdTitle and passes the list to setItems. Subclasses supply the
 * table name and may change the title column or how the document is fetched.
 */
package seltevo.billing.module.tariff.directory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.admin.TransferManager;

/**
 * Справочник дерева тарифа из таблицы "код - название" (XML-действие admin/PairsFromTable;
 * для модуля - таблица с окончанием _&lt;mid&gt;).
 */
public abstract class TableDirectory
	extends Directory
{
	protected abstract String getTableName();

	/**
	 * Колонка названия.
	 */
	protected String getTitleColumn()
	{
		return "title";
	}

	protected Document getDoc( Request request )
	{
		return TransferManager.getDocument( request );
	}

	/**
	 * Загрузка элементов таблицы модуля moduleId (0 - общая таблица).
	 */
	protected void loadDir( int moduleId )
	{
		Request request = new Request().setModule( "admin" ).setAction( "PairsFromTable" )
			.setAttribute( "table", getTableName() )
			.setAttribute( "title_column", getTitleColumn() )
			.setAttribute( "command", "list" );
		// A module code of zero or less sends no module id.
		if( moduleId > 0 )
		{
			request.setModuleId( moduleId );
		}
		Document doc = getDoc( request );
		List<IdTitle> items = new ArrayList<>();
		// A null reply still reaches setItems below, with an empty list.
		if( doc != null )
		{
			NodeList list = doc.getDocumentElement().getElementsByTagName( "item" );
			for( int i = 0; i < list.getLength(); i++ )
			{
				Element item = (Element)list.item( i );
				try
				{
					// The numeric "id" attribute becomes the code and the "value" attribute
					// becomes the title.
					items.add( new IdTitle( Integer.parseInt( item.getAttribute( "id" ) ), item.getAttribute( "value" ) ) );
				}
				catch( NumberFormatException ex )
				{
					// строка без числового кода не входит в справочник
				}
			}
		}
		// The item list is replaced on every load, even when it is empty.
		setItems( items );
	}
}
