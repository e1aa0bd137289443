package seltevo.billing.module.common;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Кнопка-переключатель с несколькими вариантами (название - команда): щелчок выбирает текущий
 * вариант, правая кнопка или стрелка - список вариантов.
 */
public class BGListToggleButton
	extends JToggleButton
{
	private final List<String[]> items = new ArrayList<>();

	public BGListToggleButton()
	{
		super();
		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				// The rightmost 14 pixels act as the arrow zone. A press there opens the list, as
				// the right button does anywhere on the button.
				if( SwingUtilities.isRightMouseButton( e ) || e.getX() > getWidth() - 14 )
				{
					showMenu();
				}
			}
		} );
	}

	private void showMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		for( String[] item : items )
		{
			JMenuItem menuItem = new JMenuItem( item[0].trim() );
			menuItem.addActionListener( e -> {
				// Calls the String overload, which picks the item and selects the button. A
				// command that matches no item changes nothing.
				setSelected( item[1] );
				doClick();
				// doClick toggles the state, so the first click may leave the button off. The
				// second click leaves it selected.
				if( !isSelected() )
				{
					doClick();
				}
			} );
			menu.add( menuItem );
		}
		menu.show( this, 0, getHeight() );
	}

	/**
	 * Вариант с названием title и командой command; первый вариант становится текущим.
	 */
	public void addItem( String title, String command )
	{
		items.add( new String[] { title, command } );
		// Only the first item sets the text and command. Later items are reached through the menu.
		if( items.size() == 1 )
		{
			setText( title + " \u25BE" );
			setActionCommand( command );
		}
	}

	/**
	 * Сделать текущим вариант с командой command и нажать кнопку.
	 */
	public void setSelected( String command )
	{
		for( String[] item : items )
		{
			if( item[1].equals( command ) )
			{
				setText( item[0] + " \u25BE" );
				setActionCommand( command );
				setSelected( true );
				return;
			}
		}
	}

	public void setButtonGroup( ButtonGroup group )
	{
		group.add( this );
	}
}
