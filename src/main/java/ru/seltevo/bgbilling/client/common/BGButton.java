/*
 * JButton with constructors that also set an action command and a listener, plus a way to set the
 * width in character units.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionListener;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Кнопка с командой и обработчиком.
 */
public class BGButton
	extends JButton
{
	public BGButton()
	{
		super();
	}

	public BGButton( String text )
	{
		super( text );
	}

	public BGButton( Action action )
	{
		super( action );
	}

	public BGButton( String text, String actionCommand )
	{
		super( text );
		setActionCommand( actionCommand );
	}

	public BGButton( String text, String actionCommand, ActionListener listener )
	{
		this( text, actionCommand );
		addActionListener( listener );
	}

	/**
	 * Ширина кнопки в columns символов.
	 */
	public void setColumns( int columns )
	{
		// The width is the font's 'M' advance times columns plus the left and right insets: 10
		// columns with an 8-pixel 'M' and 5-pixel insets give 90. Preferred and minimum size are
		// both fixed, so a later font change does not resize the button.
		int width = getFontMetrics( getFont() ).charWidth( 'M' ) * columns + getInsets().left + getInsets().right;
		Dimension size = new Dimension( width, getPreferredSize().height );
		setPreferredSize( size );
		setMinimumSize( size );
	}
}
