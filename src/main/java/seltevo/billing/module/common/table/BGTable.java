/*
 * A read-only, single-selection table filled from XML. Columns are declared with addColumn, or by
 * setHeader from a "table" description. If no columns exist, updateData creates them from the
 * first row's attributes. Each "row" element then gives one table row, with the value for each
 * column id taken from the attribute of that name. columnIds stays parallel to the model's
 * columns.
 */
package seltevo.billing.module.common.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Таблица строк из XML-ответа: колонки с идентификаторами (f0, f1...), строки - элементы row
 * с атрибутами-колонками.
 */
public class BGTable
	extends JTable
{
	/**
	 * Column ids in model order; index i here is model column i, which getRowId relies on.
	 */
	private final List<String> columnIds = new ArrayList<>();
	private final DefaultTableModel model = new DefaultTableModel()
	{
		@Override
		public boolean isCellEditable( int row, int column )
		{
			return false;
		}
	};

	public BGTable()
	{
		super();
		setModel( model );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Column drag is disabled, so view column order stays equal to model order.
		getTableHeader().setReorderingAllowed( false );
	}

	/**
	 * Колонка: идентификатор, заголовок, ширины {мин, предпочтительная, макс} (-1 - не задана);
	 * строки не сортируются, sortable не используется.
	 */
	public void addColumn( String id, String title, int[] widths, boolean sortable )
	{
		columnIds.add( id );
		model.addColumn( title );
		// model.addColumn makes JTable create a new TableColumn at the end; it is fetched here to
		// set its id and widths.
		TableColumn column = getColumnModel().getColumn( getColumnModel().getColumnCount() - 1 );
		column.setIdentifier( id );
		// Min and max are set before the preferred width, because setPreferredWidth clamps the
		// value to the current min and max.
		if( widths != null && widths.length == 3 )
		{
			if( widths[0] >= 0 )
			{
				column.setMinWidth( widths[0] );
			}
			if( widths[2] >= 0 )
			{
				column.setMaxWidth( widths[2] );
			}
			if( widths[1] >= 0 )
			{
				column.setPreferredWidth( widths[1] );
			}
		}
	}

	/**
	 * Колонки из описания таблицы tableId в документе (элементы column с атрибутами id, title,
	 * width); без описания колонки берутся из первой строки данных.
	 */
	public void setHeader( String rbName, Document doc, String tableId )
	{
		if( doc == null )
		{
			return;
		}
		// Only the first "table" element whose id or name attribute equals tableId is used; the
		// method returns after it.
		NodeList tables = doc.getElementsByTagName( "table" );
		for( int i = 0; i < tables.getLength(); i++ )
		{
			Element table = (Element)tables.item( i );
			if( !tableId.equals( table.getAttribute( "id" ) ) && !tableId.equals( table.getAttribute( "name" ) ) )
			{
				continue;
			}
			NodeList columns = table.getElementsByTagName( "column" );
			for( int j = 0; j < columns.getLength(); j++ )
			{
				Element column = (Element)columns.item( j );
				// A missing or non-numeric width becomes -1, which leaves the default preferred
				// width.
				int width = parse( column.getAttribute( "width" ) );
				// Columns are appended, so calling this twice for the same table duplicates them.
				addColumn( column.getAttribute( "id" ), column.getAttribute( "title" ), new int[] { -1, width, -1 },
					!"false".equals( column.getAttribute( "sort" ) ) );
			}
			return;
		}
	}

	private static int parse( String value )
	{
		try
		{
			// DOM returns "" for an absent attribute, which fails parsing and yields -1.
			return Integer.parseInt( value.trim() );
		}
		catch( NumberFormatException ex )
		{
			return -1;
		}
	}

	/**
	 * Строки из элементов row узла (атрибуты - значения колонок).
	 */
	public void updateData( Node node )
	{
		// Old rows are cleared first, so a null or non-element node leaves the table empty.
		removeRows();
		if( !(node instanceof Element element) )
		{
			return;
		}
		// Matches "row" elements at any depth below the node, in document order.
		NodeList rows = element.getElementsByTagName( "row" );
		// Columns are created from the first row only when none were declared; attributes of later
		// rows that are not columns are ignored.
		if( columnIds.isEmpty() && rows.getLength() > 0 )
		{
			NamedNodeMap attributes = rows.item( 0 ).getAttributes();
			for( int i = 0; i < attributes.getLength(); i++ )
			{
				String name = attributes.item( i ).getNodeName();
				addColumn( name, name, null, true );
			}
		}
		for( int i = 0; i < rows.getLength(); i++ )
		{
			Element row = (Element)rows.item( i );
			Vector<String> values = new Vector<>();
			for( String id : columnIds )
			{
				// A row without an attribute for a column gets "" in that cell.
				values.add( row.getAttribute( id ) );
			}
			model.addRow( values );
		}
	}

	public void addRow( Vector<String> row )
	{
		model.addRow( row );
	}

	public void removeRows()
	{
		model.setRowCount( 0 );
	}

	/**
	 * Значение колонки columnId строки row (индекс строки модели); нет строки или колонки - null.
	 */
	public String getRowId( int row, String columnId )
	{
		// A null columnId means the first column; an unknown id yields -1 and hence null.
		int column = columnId == null ? 0 : columnIds.indexOf( columnId );
		if( row < 0 || row >= model.getRowCount() || column < 0 || column >= model.getColumnCount() )
		{
			return null;
		}
		Object value = model.getValueAt( row, column );
		return value == null ? null : value.toString();
	}

	public String getColumnValueString( int row, String columnId )
	{
		return getRowId( row, columnId );
	}
}
