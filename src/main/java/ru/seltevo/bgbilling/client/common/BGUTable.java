/*
 * A JTable tuned for BGTableModel. When such a model is set, the model gets this table, a row
 * sorter gets per-column sortable flags, and each rebuild of columns copies widths and renderers
 * from the model. Other models get Swing's default sorter. Right-click shows a popup menu whose
 * items are added through getPopupMenu and addPopupMenuIfNotExists. getSort reports the current
 * sort as column identifiers. Optional features are automatic row heights and a Ctrl+F substring
 * filter, both built on the row sorter set up by applyModel.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица по модели {@link BGTableModel}: ширины и отрисовщики колонок из модели, сортировка по
 * заголовку, всплывающее меню, поиск по подстроке.
 */
public class BGUTable
	extends JTable
{
	/**
	 * Created by getPopupMenu; while null or empty, right-click shows nothing.
	 */
	private JPopupMenu popupMenu;
	private boolean autoRowHeight = false;
	private JTextField searchField;
	/**
	 * Null means getContext falls back to the kernel context.
	 */
	private ClientContext context;

	public BGUTable()
	{
		super();
		init();
	}

	public BGUTable( TableModel model )
	{
		super( model );
		init();
	}

	/**
	 * Таблица панели с контекстом context (справочники для значений ячеек).
	 */
	public BGUTable( TableModel model, ClientContext context )
	{
		this( model );
		this.context = context;
	}

	public ClientContext getContext()
	{
		return context != null ? context : ClientContext.getKernelContext();
	}

	private void init()
	{
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		setFillsViewportHeight( true );
		// Columns cannot be moved, so view column i stays model column i, which the width loop and
		// sort flags rely on.
		getTableHeader().setReorderingAllowed( false );
		applyModel();
		// Both press and release are checked because platforms raise the popup trigger on
		// different events.
		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				showPopup( e );
			}

			@Override
			public void mouseReleased( MouseEvent e )
			{
				showPopup( e );
			}
		} );
	}

	private void showPopup( MouseEvent e )
	{
		if( e.isPopupTrigger() && popupMenu != null && popupMenu.getComponentCount() > 0 )
		{
			int row = rowAtPoint( e.getPoint() );
			// Right-clicking an unselected row selects it first; right-clicking a selected row
			// keeps the selection.
			if( row >= 0 && !isRowSelected( row ) )
			{
				setRowSelectionInterval( row, row );
			}
			popupMenu.show( this, e.getX(), e.getY() );
		}
	}

	@Override
	public void setModel( TableModel model )
	{
		super.setModel( model );
		// The header is null while JTable's own constructor calls setModel; init applies the model
		// afterwards in that case.
		if( getTableHeader() != null )
		{
			applyModel();
		}
	}

	private void applyModel()
	{
		if( getModel() instanceof BGTableModel<?> model )
		{
			// Registers this table with the model.
			model.setTable( this );
			// A new sorter is built for each model; columns the model marks unsortable ignore
			// header clicks.
			TableRowSorter<TableModel> sorter = new TableRowSorter<>( getModel() );
			for( int i = 0; i < model.getColumnCount(); i++ )
			{
				sorter.setSortable( i, model.getColumn( i ).sortable );
			}
			setRowSorter( sorter );
		}
		else
		{
			// Any other model gets Swing's default row sorter.
			setAutoCreateRowSorter( true );
		}
	}

	@Override
	public void createDefaultColumnsFromModel()
	{
		super.createDefaultColumnsFromModel();
		if( getModel() instanceof BGTableModel<?> model )
		{
			for( int i = 0; i < getColumnModel().getColumnCount() && i < model.getColumnCount(); i++ )
			{
				TableColumn column = getColumnModel().getColumn( i );
				BGTableModel.Column info = model.getColumn( i );
				// A negative width means the default is kept. For example, min 100, max -1 and
				// preferred 250 set only the minimum and preferred widths.
				if( info.minWidth >= 0 )
				{
					column.setMinWidth( info.minWidth );
				}
				if( info.maxWidth >= 0 )
				{
					column.setMaxWidth( info.maxWidth );
				}
				if( info.prefWidth >= 0 )
				{
					column.setPreferredWidth( info.prefWidth );
				}
				if( info.renderer != null )
				{
					column.setCellRenderer( info.renderer );
				}
			}
			// Columns are rebuilt when the model's structure changes, so the sortable flags are
			// applied again, but only to a sorter over this same model.
			if( getRowSorter() instanceof TableRowSorter<?> sorter && sorter.getModel() == model )
			{
				for( int i = 0; i < model.getColumnCount(); i++ )
				{
					sorter.setSortable( i, model.getColumn( i ).sortable );
				}
			}
		}
	}

	/**
	 * Сортировка таблицы: идентификаторы колонок, с " desc" для обратного порядка.
	 */
	public String[] getSort()
	{
		// Each active sort key becomes its column identifier, with " desc" for descending. For
		// example, name ascending then date descending gives ["name", "date desc"].
		List<String> result = new ArrayList<>();
		RowSorter<? extends TableModel> sorter = getRowSorter();
		// Without a sorter or a BGTableModel, the result is an empty array.
		if( sorter != null && getModel() instanceof BGTableModel<?> model )
		{
			for( RowSorter.SortKey key : sorter.getSortKeys() )
			{
				if( key.getSortOrder() == SortOrder.UNSORTED )
				{
					continue;
				}
				String identifier = model.getIdentifier( key.getColumn() );
				// Columns without an identifier are left out of the result.
				if( identifier != null )
				{
					result.add( key.getSortOrder() == SortOrder.DESCENDING ? identifier + " desc" : identifier );
				}
			}
		}
		return result.toArray( new String[0] );
	}

	/**
	 * Высота строк по содержимому (многострочные значения).
	 */
	public void setAutoRowHeight( boolean autoRowHeight )
	{
		this.autoRowHeight = autoRowHeight;
		if( autoRowHeight )
		{
			// The listener is added to the current model only. invokeLater defers the work until
			// the table has handled the model change.
			getModel().addTableModelListener( e -> SwingUtilities.invokeLater( this::updateRowHeights ) );
			updateRowHeights();
		}
	}

	private void updateRowHeights()
	{
		// The listener stays attached, and this check makes it do nothing once the feature is
		// turned off.
		if( !autoRowHeight )
		{
			return;
		}
		for( int row = 0; row < getRowCount(); row++ )
		{
			// Starts from the table's default height, so a row never gets shorter. For example, a
			// default of 16 and a cell wanting 32 gives 32.
			int height = getRowHeight();
			for( int column = 0; column < getColumnCount(); column++ )
			{
				java.awt.Component component = prepareRenderer( getCellRenderer( row, column ), row, column );
				height = Math.max( height, component.getPreferredSize().height );
			}
			// Only changed rows are set, avoiding needless relayout.
			if( getRowHeight( row ) != height )
			{
				setRowHeight( row, height );
			}
		}
	}

	/**
	 * Точка попадает в выбранную строку.
	 */
	public boolean pointOnSelectRows( Point point )
	{
		int row = rowAtPoint( point );
		// rowAtPoint returns -1 outside the rows, which counts as false.
		return row >= 0 && isRowSelected( row );
	}

	public JPopupMenu getPopupMenu()
	{
		if( popupMenu == null )
		{
			popupMenu = new JPopupMenu();
		}
		return popupMenu;
	}

	/**
	 * Добавить пункт во всплывающее меню, если пункта с таким текстом там ещё нет.
	 */
	public void addPopupMenuIfNotExists( JMenuItem item )
	{
		JPopupMenu menu = getPopupMenu();
		for( int i = 0; i < menu.getComponentCount(); i++ )
		{
			// Items are matched by text. A new item with null text never matches, so it is always
			// added.
			if( menu.getComponent( i ) instanceof JMenuItem existing && existing.getText() != null
				&& existing.getText().equals( item.getText() ) )
			{
				return;
			}
		}
		menu.add( item );
	}

	/**
	 * Поиск по подстроке: Ctrl+F показывает поле, строки фильтруются по тексту.
	 */
	public void enableSearchField()
	{
		// Later calls do nothing, so the key binding and listener are installed once.
		if( searchField != null )
		{
			return;
		}
		searchField = new JTextField( 20 );
		searchField.getDocument().addDocumentListener( new DocumentListener()
		{
			@Override
			public void insertUpdate( DocumentEvent e )
			{
				filter();
			}

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				filter();
			}

			@Override
			public void changedUpdate( DocumentEvent e )
			{
				filter();
			}
		} );
		// Bound for when the table or one of its children, such as a cell editor, has focus.
		getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK ), "search" );
		getActionMap().put( "search", new javax.swing.AbstractAction()
		{
			@Override
			public void actionPerformed( java.awt.event.ActionEvent e )
			{
				// A new popup is made each time around the same field, so the earlier search text
				// and filter remain.
				JPopupMenu menu = new JPopupMenu();
				menu.add( searchField );
				menu.show( BGUTable.this, 0, 0 );
				searchField.requestFocusInWindow();
			}
		} );
	}

	@SuppressWarnings( "unchecked" )
	private void filter()
	{
		// Does nothing when the sorter is not a TableRowSorter.
		if( getRowSorter() instanceof TableRowSorter<?> sorter )
		{
			// The quoted text is matched literally and case-insensitively in any column, so "a.b"
			// matches only "a.b". Empty text removes the filter.
			String text = searchField.getText();
			((TableRowSorter<TableModel>)sorter).setRowFilter( text.isEmpty() ? null : RowFilter.regexFilter( "(?iu)" + java.util.regex.Pattern.quote( text ) ) );
		}
	}
}
