/*
 * A toggle button with text and no-text constructors.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JToggleButton;

/**
 * Кнопка-переключатель.
 */
public class BGToggleButton
	extends JToggleButton
{
	public BGToggleButton()
	{
		super();
	}

	public BGToggleButton( String text )
	{
		super( text );
	}
}
