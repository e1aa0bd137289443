/*
 * A text area that wraps long lines at word boundaries; both constructors set the same two flags.
 */
package ru.seltevo.bgbilling.client.common.field;

import javax.swing.JTextArea;

/**
 * Многострочное поле с переносом по словам.
 */
public class BGTextArea
	extends JTextArea
{
	public BGTextArea()
	{
		super();
		setLineWrap( true );
		setWrapStyleWord( true );
	}

	public BGTextArea( int rows, int columns )
	{
		super( rows, columns );
		setLineWrap( true );
		setWrapStyleWord( true );
	}
}
