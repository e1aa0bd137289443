/*
 * Static helpers for Swing panels: sizing and border wrappers, recursive enabling, mouse and
 * combo-box handlers whose exceptions are shown in an error dialog, and wiring of tables to a
 * panel's named actions. handleEdit links a JTable to an AbstractBGUPanel's performAction and
 * getActionsPopupMenu. buildToolBar picks up the standard action names registered by the panel's
 * BGAction subclasses.
 */
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import java.awt.BorderLayout;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.function.ThrowingConsumer;

/**
 * Помощники компоновки и обработки мыши.
 */
public class BGSwingUtilites
{
	public static JScrollPane wrapScrollPane( Component component, int width, int height )
	{
		JScrollPane scrollPane = new JScrollPane( component );
		scrollPane.setPreferredSize( new Dimension( width, height ) );
		// The minimum size is capped at 100×50: 400×300 gives a minimum of 100×50, while 80×30
		// keeps 80×30.
		scrollPane.setMinimumSize( new Dimension( Math.min( width, 100 ), Math.min( height, 50 ) ) );
		return scrollPane;
	}

	/**
	 * Компонент в панели с рамкой-заголовком.
	 */
	public static JPanel wrapBorder( Component component, String title )
	{
		JPanel panel = new JPanel( new BorderLayout() );
		panel.setBorder( new BGTitleBorder( title ) );
		panel.add( component, BorderLayout.CENTER );
		return panel;
	}

	public static <T extends JComponent> T wrapEmptyBorder( T component )
	{
		return wrapEmptyBorder( component, true );
	}

	/**
	 * Убрать рамку компонента (при empty) либо оставить отступ 3 пикселя.
	 */
	public static <T extends JComponent> T wrapEmptyBorder( T component, boolean empty )
	{
		// Both variants are empty borders; empty = false gives a 3-pixel inset on each side.
		component.setBorder( empty ? BorderFactory.createEmptyBorder() : BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
		return component;
	}

	public static <T extends JComponent> T setDimension( T component, int width, int height )
	{
		Dimension size = new Dimension( width, height );
		component.setPreferredSize( size );
		// Preferred and minimum size are set to the same value, so layouts that honour the minimum
		// size cannot shrink the component below it.
		component.setMinimumSize( size );
		return component;
	}

	/**
	 * Включить/выключить компонент со всеми вложенными.
	 */
	public static void setEnabled( Component component, boolean enabled )
	{
		component.setEnabled( enabled );
		// Recurses through the whole container tree, and sets the parent before its children.
		if( component instanceof Container container )
		{
			for( Component child : container.getComponents() )
			{
				setEnabled( child, enabled );
			}
		}
	}

	/**
	 * This is the one error path for every mouse handler here: an Exception from the handler is
	 * shown in an error dialog instead of reaching the event dispatch thread.
	 */
	private static void call( ThrowingConsumer<MouseEvent> handler, MouseEvent e )
	{
		try
		{
			handler.acceptThrows( e );
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Любой щелчок мыши.
	 */
	public static void handleMouseClicked( Component component, ThrowingConsumer<MouseEvent> handler )
	{
		component.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				call( handler, e );
			}
		} );
	}

	/**
	 * Двойной щелчок левой кнопкой.
	 */
	public static void handleLDMouseClicked( Component component, ThrowingConsumer<MouseEvent> handler )
	{
		component.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// Only a click count of exactly 2 fires, so a triple click does not fire a second
				// time.
				if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) )
				{
					call( handler, e );
				}
			}
		} );
	}

	/**
	 * Щелчок правой кнопкой.
	 */
	public static void handleRMouseClicked( Component component, ThrowingConsumer<MouseEvent> handler )
	{
		component.addMouseListener( new MouseAdapter()
		{
			// This uses mouseReleased rather than mouseClicked, so it still fires when the mouse
			// moved between press and release.
			@Override
			public void mouseReleased( MouseEvent e )
			{
				if( SwingUtilities.isRightMouseButton( e ) )
				{
					call( handler, e );
				}
			}
		} );
	}

	public static void handleEdit( JTable table, AbstractBGUPanel panel )
	{
		handleEdit( table, panel, "edit" );
	}

	/**
	 * Двойной щелчок и Enter в таблице - действие action панели, правая кнопка - меню действий панели.
	 */
	public static void handleEdit( JTable table, AbstractBGUPanel panel, String action )
	{
		handleLDMouseClicked( table, e -> {
			// A double click below the last row, where rowAtPoint gives -1, is ignored.
			if( table.rowAtPoint( e.getPoint() ) >= 0 )
			{
				panel.performAction( action );
			}
		} );
		// Enter is bound under the action name in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map,
		// replacing the table's own Enter binding in that map.
		table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), action );
		table.getActionMap().put( action, new AbstractAction()
		{
			@Override
			public void actionPerformed( java.awt.event.ActionEvent e )
			{
				panel.performAction( action );
			}
		} );
		handleRMouseClicked( table, e -> {
			int row = table.rowAtPoint( e.getPoint() );
			// A right click on an unselected row first selects only that row, so the menu acts on
			// it. A click inside an existing selection keeps the multi-row selection.
			if( row >= 0 && !table.isRowSelected( row ) )
			{
				table.setRowSelectionInterval( row, row );
			}
			JPopupMenu menu = panel.getActionsPopupMenu();
			// A panel with no titled actions gets no popup at all.
			if( menu.getComponentCount() > 0 )
			{
				menu.show( table, e.getX(), e.getY() );
			}
		} );
	}

	/**
	 * Кнопки стандартных действий панели (создать, редактировать, удалить, обновить) в панель инструментов.
	 */
	public static void buildToolBar( JToolBar toolBar, JComponent panel )
	{
		// Buttons appear in this fixed order, and names the panel has not registered are skipped.
		for( String name : new String[] { "new", "edit", "delete", "refresh" } )
		{
			Action action = panel.getActionMap().get( name );
			if( action != null )
			{
				toolBar.add( action );
			}
		}
	}

	public static boolean confirm( String message, Object object )
	{
		// For example, confirm("Удалить", "abc") asks 'Удалить "abc"?', while a null or empty
		// object gives 'Удалить?'.
		return ClientUtils.confirm( message + (object != null && !String.valueOf( object ).isEmpty() ? " \"" + object + "\"" : "") + "?" );
	}

	public static boolean confirmDelete( String what )
	{
		return ClientUtils.confirmDelete( what );
	}

	public static boolean confirmDelete( String what, Object object )
	{
		// A null object leaves only the trimmed what: "договор" + " " + "" gives "договор".
		return ClientUtils.confirmDelete( (what + " " + (object != null ? object : "")).trim() );
	}

	public static void clipboardCopy( String text )
	{
		// A null owner means no one is notified when the clipboard contents are replaced later.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( text ), null );
	}

	/**
	 * Выбор элемента выпадающего списка (ItemEvent.SELECTED) вызывает handler; C - тип набора данных списка.
	 */
	public static <C, T> void comboBoxSelectKeyValue( JComboBox<T> comboBox, ThrowingConsumer<java.awt.event.ItemEvent> handler )
	{
		// A change of selection fires DESELECTED for the old item and SELECTED for the new one;
		// only SELECTED reaches the handler.
		comboBox.addItemListener( e -> {
			if( e.getStateChange() == java.awt.event.ItemEvent.SELECTED )
			{
				try
				{
					handler.acceptThrows( e );
				}
				catch( Exception ex )
				{
					ClientUtils.showErrorMessageDialog( ex );
				}
			}
		} );
	}
}
