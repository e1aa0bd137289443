/*
 * A non-floating toolbar whose buttons come from ButtonData constants. Each button's action
 * command is its constant's name, and every click is passed to the single actionListener, read at
 * click time so the handler can be replaced after the buttons exist. setDefaultButtons with
 * buttons, and setToolBar, clear the bar and rebuild it in the order given.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель кнопок редактора: кнопки по командам ButtonData передают команду обработчику.
 */
public class BGDialogToolBar
	extends JToolBar
{
	/**
	 * Стандартные кнопки: команда, подпись, значок.
	 */
	public enum ButtonData
	{
		NEW_ITEM( "newItem", "Добавить", "item_add" ),
		EDIT_ITEM( "editItem", "Редактировать", "item_edit" ),
		DELETE_ITEM( "deleteItem", "Удалить", "item_delete" ),
		DELETE_ALL_ITEM( "deleteAllItem", "Удалить все", "item_delete_all" ),
		UP_ITEM( "upItem", "Вверх", "up" ),
		DOWN_ITEM( "downItem", "Вниз", "down" ),
		REFRESH( "refresh", "Обновить", "refresh" ),
		TABLE( "table", "Таблица", "table" ),
		CHART( "chart", "График", "chart" ),
		/**
		 * SEPARATOR has no icon; addButton handles it before any icon lookup.
		 */
		SEPARATOR( "separator", "", null );

		private final String name;
		private final String title;
		private final String icon;

		ButtonData( String name, String title, String icon )
		{
			this.name = name;
			this.title = title;
			this.icon = icon;
		}

		public String getName()
		{
			return name;
		}

		public String getTitle()
		{
			return title;
		}

		/**
		 * A linear search over the constants. An unknown name throws, and setToolBar then stops
		 * with only the earlier buttons added.
		 */
		public static ButtonData of( String name )
		{
			for( ButtonData data : values() )
			{
				if( data.name.equals( name ) )
				{
					return data;
				}
			}
			throw new IllegalArgumentException( "Неизвестная команда: " + name );
		}
	}

	private ActionListener actionListener;

	public BGDialogToolBar()
	{
		super();
		setFloatable( false );
	}

	public void setActionListener( ActionListener actionListener )
	{
		this.actionListener = actionListener;
	}

	/**
	 * Обработчик команд кнопок.
	 */
	public void setDefaultButtons( ActionListener listener )
	{
		// This only replaces the handler and keeps the current buttons, the same as
		// setActionListener.
		this.actionListener = listener;
	}

	/**
	 * Обработчик и кнопки.
	 */
	public void setDefaultButtons( ActionListener listener, ButtonData... buttons )
	{
		this.actionListener = listener;
		removeAll();
		for( ButtonData data : buttons )
		{
			addButton( data );
		}
	}

	/**
	 * Кнопки по именам команд ("separator" - разделитель).
	 */
	public void setToolBar( String[] commands )
	{
		removeAll();
		for( String command : commands )
		{
			addButton( ButtonData.of( command ) );
		}
	}

	private void addButton( ButtonData data )
	{
		if( data == ButtonData.SEPARATOR )
		{
			addSeparator();
			return;
		}
		JButton button = new JButton();
		button.setIcon( ClientUtils.getIcon( data.icon ) );
		// If no icon is found, the title is shown as text, so the button is never blank.
		if( button.getIcon() == null )
		{
			button.setText( data.getTitle() );
		}
		button.setToolTipText( data.getTitle() );
		button.setActionCommand( data.getName() );
		// Clicking doesn't move keyboard focus to the button.
		button.setFocusable( false );
		// The field is read at click time, so clicks before any listener is set are ignored.
		button.addActionListener( e -> {
			if( actionListener != null )
			{
				actionListener.actionPerformed( e );
			}
		} );
		add( button );
		// revalidate makes the bar lay out buttons added after it is shown.
		revalidate();
	}

	/**
	 * Плотная компоновка: без отступов и рамки.
	 */
	public void compact()
	{
		setBorderPainted( false );
		setMargin( new Insets( 0, 0, 0, 0 ) );
		// Only buttons present at this moment get the 1-pixel margins; buttons added later keep
		// the default.
		for( java.awt.Component component : getComponents() )
		{
			if( component instanceof JButton button )
			{
				button.setMargin( new Insets( 1, 1, 1, 1 ) );
			}
		}
	}
}
