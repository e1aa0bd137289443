/*
 * Swing action whose constructors store the command under ACTION_COMMAND_KEY and the title as the
 * name; with an icon the title also becomes SHORT_DESCRIPTION (tooltip text). actionPerformed does
 * nothing until a subclass overrides it.
 */
package ru.seltevo.common.client.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Действие с командой и названием; actionPerformed переопределяется.
 */
public class BGUAction
	extends AbstractAction
{
	public BGUAction( String command, String title )
	{
		this( command, title, null );
	}

	public BGUAction( String command, String title, Icon icon )
	{
		super( title, icon );
		putValue( Action.ACTION_COMMAND_KEY, command );
		if( icon != null )
		{
			putValue( Action.SHORT_DESCRIPTION, title );
		}
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
	}
}
