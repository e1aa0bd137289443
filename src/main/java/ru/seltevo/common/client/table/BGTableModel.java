/*
 * Table model over a list of row objects and a list of Column descriptions. A subclass declares
 * its columns in initColumns(), which the constructor calls. Each cell value is read by reflection
 * from the row: a getter, an is-getter, a field, a JSON key or a map key named by the column
 * identifier. Edits are written back the same way. Row data lives in rows, while the selection
 * helpers use the JTable attached with setTable and convert between view and model indexes, so a
 * sorter on the table is respected. Read failures show as empty cells; write failures go to
 * ClientUtils.showErrorMessageDialog.
 */
package ru.seltevo.common.client.table;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Модель таблицы из списка объектов T: колонки задаются в initColumns() через addColumn(...),
 * значение колонки - свойство объекта с именем идентификатора колонки (или getValue()).
 */
public class BGTableModel<T>
	extends AbstractTableModel
{
	/**
	 * Описание колонки.
	 */
	public static class Column
	{
		/**
		 * Width values of -1 and a null identifier come from the three-argument addColumn; a null
		 * identifier makes the cell value the row object itself.
		 */
		public final String title;
		public final Class<?> type;
		public final int minWidth;
		public final int prefWidth;
		public final int maxWidth;
		public final String identifier;
		public final boolean sortable;
		public final boolean editable;
		public final TableCellRenderer renderer;

		public Column( String title, Class<?> type, int minWidth, int prefWidth, int maxWidth, String identifier, boolean sortable,
					   boolean editable, TableCellRenderer renderer )
		{
			this.title = title;
			this.type = type;
			this.minWidth = minWidth;
			this.prefWidth = prefWidth;
			this.maxWidth = maxWidth;
			this.identifier = identifier;
			this.sortable = sortable;
			this.editable = editable;
			this.renderer = renderer;
		}
	}

	protected final String tableId;
	protected final List<Column> columns = new ArrayList<>();
	/**
	 * Replaced, not cleared, by setData; getRows hands out this list itself, so changes made
	 * through it send no table events.
	 */
	protected List<T> rows = new ArrayList<>();
	protected JTable table;
	/**
	 * Only stored and returned; null with the one-argument constructor.
	 */
	private final Class<T> rowClass;
	private boolean keepSelection = false;

	public BGTableModel( String tableId )
	{
		this( tableId, null, false );
	}

	public BGTableModel( String tableId, Class<T> rowClass )
	{
		this( tableId, rowClass, false );
	}

	/**
	 * @param rowClass класс строк
	 * @param keepSelection сохранять выбранную строку при новых данных
	 */
	public BGTableModel( String tableId, Class<T> rowClass, boolean keepSelection )
	{
		this.tableId = tableId;
		this.rowClass = rowClass;
		this.keepSelection = keepSelection;
		// Runs inside the base constructor, before a subclass's own field initializers, so an
		// override cannot yet rely on its subclass's fields.
		initColumns();
	}

	public Class<T> getRowClass()
	{
		return rowClass;
	}

	public String getTableId()
	{
		return tableId;
	}

	protected void initColumns()
	{
	}

	public void setTable( JTable table )
	{
		this.table = table;
	}

	public JTable getTable()
	{
		return table;
	}

	public List<Column> getColumns()
	{
		return Collections.unmodifiableList( columns );
	}

	public Column getColumn( int column )
	{
		return columns.get( column );
	}

	public void addColumn( String title, int minWidth, int prefWidth, int maxWidth, String identifier )
	{
		addColumn( title, null, minWidth, prefWidth, maxWidth, identifier, true, false, null );
	}

	public void addColumn( String title, int minWidth, int prefWidth, int maxWidth, String identifier, boolean sortable )
	{
		addColumn( title, null, minWidth, prefWidth, maxWidth, identifier, sortable, false, null );
	}

	public void addColumn( String title, int minWidth, int prefWidth, int maxWidth, String identifier, boolean sortable,
						   TableCellRenderer renderer )
	{
		addColumn( title, null, minWidth, prefWidth, maxWidth, identifier, sortable, false, renderer );
	}

	public void addColumn( String title, Class<?> type, int minWidth, int prefWidth, int maxWidth, String identifier, boolean sortable )
	{
		addColumn( title, type, minWidth, prefWidth, maxWidth, identifier, sortable, false, null );
	}

	public void addColumn( String title, Class<?> type, int minWidth, int prefWidth, int maxWidth, String identifier, boolean sortable,
						   boolean editable, TableCellRenderer renderer )
	{
		columns.add( new Column( title, type, minWidth, prefWidth, maxWidth, identifier, sortable, editable, renderer ) );
	}

	/**
	 * Колонка дерева (для модели дерева-таблицы): тип значения и сортировка.
	 */
	public void addColumn( String title, Class<?> type, boolean sortable )
	{
		// Widths -1 and identifier null, so propertyOf returns the row object itself for this
		// column.
		addColumn( title, type, -1, -1, -1, null, sortable, false, null );
	}

	/**
	 * Колонка кода объекта (свойство id).
	 */
	public void addColumnId()
	{
		// Reads the property id of each row, with widths 60/60/80 and an integer renderer.
		addColumn( "ID", Integer.class, 60, 60, 80, "id", true, false, DecimalTableCellRenderer.INTEGER() );
	}

	public String getIdentifier( int column )
	{
		return columns.get( column ).identifier;
	}

	public int getColumnIndex( String identifier )
	{
		// Returns the first column with an equal identifier; a null identifier never matches and
		// gives -1.
		for( int i = 0; i < columns.size(); i++ )
		{
			if( identifier != null && identifier.equals( columns.get( i ).identifier ) )
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getColumnCount()
	{
		return columns.size();
	}

	@Override
	public String getColumnName( int column )
	{
		return columns.get( column ).title;
	}

	@Override
	public Class<?> getColumnClass( int column )
	{
		Class<?> type = columns.get( column ).type;
		// An explicit type wins; with no type and no rows the answer is Object.
		if( type != null || rows.isEmpty() )
		{
			return type != null ? type : Object.class;
		}
		// по свойству первой строки, не через getValue: переопределённый getValue может спрашивать класс колонки
		Object value = null;
		try
		{
			value = propertyOf( rows.get( 0 ), getIdentifier( column ) );
		}
		catch( Exception ex )
		{
			// класс по умолчанию
		}
		// Only the first row's value is consulted: an untyped column whose first value is null
		// reports Object even if later rows hold values.
		return value != null ? value.getClass() : Object.class;
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public boolean isCellEditable( int row, int column )
	{
		return columns.get( column ).editable;
	}

	@Override
	public Object getValueAt( int row, int column )
	{
		// Out-of-range rows and any exception from reading give null, so a broken property shows
		// as an empty cell.
		if( row < 0 || row >= rows.size() )
		{
			return null;
		}
		try
		{
			return getValueAt( rows.get( row ), column );
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	/**
	 * Значение ячейки строки row; по умолчанию {@link #getValue(Object, int)}.
	 */
	public Object getValueAt( T row, int column )
		throws Exception
	{
		return getValue( row, column );
	}

	/**
	 * Значение колонки для объекта: свойство (getX/isX/поле) с именем идентификатора колонки,
	 * ключ JSON-объекта или карты.
	 */
	public Object getValue( T row, int column )
		throws Exception
	{
		return propertyOf( row, getIdentifier( column ) );
	}

	private static Object propertyOf( Object row, String identifier )
		throws Exception
	{
		// With no identifier the value is the row itself; a null row stays null.
		if( row == null || identifier == null )
		{
			return row;
		}
		if( row instanceof JSONObject json )
		{
			return json.opt( identifier );
		}
		if( row instanceof Map<?, ?> map )
		{
			return map.get( identifier );
		}
		// For identifier "title" the lookup tries getTitle(), then isTitle(), then a field named
		// title. An empty identifier throws here, and getValueAt turns that into null.
		String suffix = Character.toUpperCase( identifier.charAt( 0 ) ) + identifier.substring( 1 );
		for( String prefix : new String[] { "get", "is" } )
		{
			try
			{
				// getMethod finds only public methods, inherited ones included; an exception
				// thrown by the getter itself propagates, wrapped in InvocationTargetException.
				Method method = row.getClass().getMethod( prefix + suffix );
				method.setAccessible( true );
				return method.invoke( row );
			}
			catch( NoSuchMethodException ex )
			{
				// следующий вариант
			}
		}
		// Fields of any visibility, searched from the row's class up through its superclasses; the
		// first declaration found wins.
		for( Class<?> clazz = row.getClass(); clazz != null; clazz = clazz.getSuperclass() )
		{
			try
			{
				Field field = clazz.getDeclaredField( identifier );
				field.setAccessible( true );
				return field.get( row );
			}
			catch( NoSuchFieldException ex )
			{
				// в родительском классе
			}
		}
		// With no getter and no field the cell is empty, not an error.
		return null;
	}

	@Override
	public void setValueAt( Object value, int row, int column )
	{
		if( row < 0 || row >= rows.size() )
		{
			return;
		}
		try
		{
			// fireTableCellUpdated runs only after a successful write; any failure, including a
			// setter's own exception, goes to the error dialog instead.
			setValue( rows.get( row ), column, value );
			fireTableCellUpdated( row, column );
		}
		catch( Exception ex )
		{
			ru.seltevo.bgbilling.client.util.ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Запись значения колонки в свойство объекта (setX или поле).
	 */
	protected void setValue( T row, int column, Object value )
	{
		try
		{
			String identifier = getIdentifier( column );
			if( row == null || identifier == null )
			{
				return;
			}
			// A JSON row stores the value under the identifier; any other row needs a one-argument
			// set method, or else a field of that name.
			if( row instanceof JSONObject json )
			{
				json.put( identifier, value );
				return;
			}
			String name = "set" + Character.toUpperCase( identifier.charAt( 0 ) ) + identifier.substring( 1 );
			for( Method method : row.getClass().getMethods() )
			{
				if( method.getName().equals( name ) && method.getParameterCount() == 1 )
				{
					// The value is passed as edited; a type the setter does not accept makes
					// invoke throw IllegalArgumentException, which reaches the catch in
					// setValueAt.
					method.invoke( row, value );
					return;
				}
			}
			for( Class<?> clazz = row.getClass(); clazz != null; clazz = clazz.getSuperclass() )
			{
				try
				{
					Field field = clazz.getDeclaredField( identifier );
					field.setAccessible( true );
					field.set( row, value );
					return;
				}
				catch( NoSuchFieldException ex )
				{
					// в родительском классе
				}
			}
		}
		catch( ReflectiveOperationException ex )
		{
			// Checked reflection errors leave as RuntimeException; setValueAt catches them and
			// reports them.
			throw new RuntimeException( ex );
		}
	}

	/**
	 * Справочник пользователей.
	 */
	public Directory<UserInfo> getUserInfoDirectory()
		throws BGException
	{
		return ClientContext.getKernelContext().getDirectory( UserInfo.class, 0 );
	}

	/**
	 * Имя пользователя по коду; неизвестный - код.
	 */
	public String getUserName( int userId )
	{
		return AbstractBGUPanel.userName( ClientContext.getKernelContext(), userId );
	}

	public List<T> getRows()
	{
		return rows;
	}

	public T getRow( int index )
	{
		return index >= 0 && index < rows.size() ? rows.get( index ) : null;
	}

	/**
	 * Новые строки; выбранная строка сохраняется, если включено setKeepSelection(true).
	 */
	public void setData( List<T> data )
	{
		// Taken before the rows are replaced and restored afterwards by an equals lookup in the
		// new list, so it survives only if an equal object is present.
		T selected = keepSelection ? getSelectedRow() : null;
		rows = data != null ? new ArrayList<>( data ) : new ArrayList<>();
		// The table is told before the reselect, since JTable drops its selection on a full data
		// change.
		fireTableDataChanged();
		if( selected != null )
		{
			setSelectedRow( selected );
		}
	}

	public void setData( List<T> data, boolean keepSelection )
	{
		// Overrides the flag for this one call, then restores it.
		boolean old = this.keepSelection;
		this.keepSelection = keepSelection;
		setData( data );
		this.keepSelection = old;
	}

	/**
	 * Колонки заново (initColumns() по текущему состоянию модели).
	 */
	public void reinitColumns()
	{
		// Cleared first because initColumns() only appends.
		columns.clear();
		initColumns();
	}

	public void setKeepSelection( boolean keepSelection )
	{
		this.keepSelection = keepSelection;
	}

	public void addRow( T row )
	{
		rows.add( row );
		// Appended at the end, so the inserted range is just the last index.
		fireTableRowsInserted( rows.size() - 1, rows.size() - 1 );
	}

	public void deleteRow( T row )
	{
		int index = rows.indexOf( row );
		if( index >= 0 )
		{
			rows.remove( index );
			fireTableRowsDeleted( index, index );
		}
	}

	public void deleteRows()
	{
		// Size is read before clearing; an empty model fires nothing.
		int size = rows.size();
		rows.clear();
		if( size > 0 )
		{
			fireTableRowsDeleted( 0, size - 1 );
		}
	}

	public void deleteSelectedRows()
	{
		List<T> selected = getSelectedRows();
		// removeAll compares by equals, so rows equal to a selected one are removed too, even if
		// they are not selected.
		rows.removeAll( selected );
		fireTableDataChanged();
	}

	/**
	 * Индекс строки модели, выбранной в таблице; -1 - нет выбора.
	 */
	public int getSelectedRowIndex()
	{
		if( table == null || table.getSelectedRow() < 0 )
		{
			return -1;
		}
		// Converted to a model index, so a sorted or filtered table still maps to the right
		// element of rows.
		return table.convertRowIndexToModel( table.getSelectedRow() );
	}

	public T getSelectedRow()
	{
		return getRow( getSelectedRowIndex() );
	}

	public Optional<T> optSelectedRow()
	{
		return Optional.ofNullable( getSelectedRow() );
	}

	public List<T> getSelectedRows()
	{
		List<T> result = new ArrayList<>();
		if( table != null )
		{
			for( int viewIndex : table.getSelectedRows() )
			{
				// Each view index is converted; an index that maps outside rows is skipped.
				T row = getRow( table.convertRowIndexToModel( viewIndex ) );
				if( row != null )
				{
					result.add( row );
				}
			}
		}
		return result;
	}

	public void setSelectedRow( T row )
	{
		// Found by equals; if the row is absent or no table is attached, the selection stays as it
		// was.
		int index = rows.indexOf( row );
		if( table != null && index >= 0 )
		{
			int viewIndex = table.convertRowIndexToView( index );
			table.getSelectionModel().setSelectionInterval( viewIndex, viewIndex );
			// Scrolls the row's first cell into view.
			table.scrollRectToVisible( table.getCellRect( viewIndex, 0, true ) );
		}
	}
}
