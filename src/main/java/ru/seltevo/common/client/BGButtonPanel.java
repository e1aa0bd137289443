/*
 * Builds a right-aligned row of buttons from ButtonItem descriptors and keeps them by command in
 * the order given. Each button forwards its own ActionEvent to every listener registered on the
 * panel with addActionListener, so a caller can handle all the buttons in one place by checking
 * the event's command. setEnabled switches the panel and all its buttons together.
 */
package ru.seltevo.common.client;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Ряд кнопок; нажатие любой передает её команду обработчикам addActionListener.
 */
public class BGButtonPanel
	extends JPanel
{
	/**
	 * Кнопка: команда, подпись, значок.
	 */
	public static class ButtonItem
	{
		/**
		 * Set as the button's action command, and used as its key in buttons.
		 */
		public final String command;
		public final String title;
		/**
		 * Icon name passed to ClientUtils.getIcon; it is null for the text-only presets.
		 */
		public final String icon;

		public ButtonItem( String command, String title, String icon )
		{
			this.command = command;
			this.title = title;
			this.icon = icon;
		}

		public String getActionCommand()
		{
			return command;
		}
	}

	public static final ButtonItem OK = new ButtonItem( "ok", "OK", null );
	public static final ButtonItem CANCEL = new ButtonItem( "cancel", "Отмена", null );
	public static final ButtonItem CLOSE = new ButtonItem( "close", "Закрыть", null );
	public static final ButtonItem RESET = new ButtonItem( "reset", "Сбросить", null );
	public static final ButtonItem HELP = new ButtonItem( "help", "Справка", null );
	public static final ButtonItem PRINT_M = new ButtonItem( "print", "Печать", "print" );
	public static final ButtonItem SAVE_M = new ButtonItem( "save", "Сохранить", "save" );
	public static final ButtonItem EMAIL_M = new ButtonItem( "email", "Отправить", "email" );

	/**
	 * Keyed by command: a later item with the same command replaces the earlier entry here,
	 * although both buttons are still added to the panel.
	 */
	private final Map<String, JButton> buttons = new LinkedHashMap<>();

	public BGButtonPanel( ButtonItem[] items )
	{
		// 5 px horizontal and 2 px vertical gaps between buttons.
		super( new FlowLayout( FlowLayout.RIGHT, 5, 2 ) );
		for( ButtonItem item : items )
		{
			JButton button = new JButton( item.title, ClientUtils.getIcon( item.icon ) );
			button.setActionCommand( item.command );
			button.addActionListener( e -> {
				// Listeners are read at click time, so ones added after construction also get
				// events. The event source is the button, not the panel.
				for( ActionListener listener : listenerList.getListeners( ActionListener.class ) )
				{
					listener.actionPerformed( e );
				}
			} );
			buttons.put( item.command, button );
			add( button );
		}
	}

	public void addActionListener( ActionListener listener )
	{
		listenerList.add( ActionListener.class, listener );
	}

	public JButton getButton( String command )
	{
		return buttons.get( command );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		for( JButton button : buttons.values() )
		{
			button.setEnabled( enabled );
		}
	}
}
