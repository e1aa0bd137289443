/*
 * Text area for configuration text, with a 12-point monospaced font and 4-column tabs.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * Редактор текста конфигурации (ключ=значение, моноширинный шрифт).
 */
public class BGConfigEditorPane
	extends JTextArea
{
	public BGConfigEditorPane()
	{
		super();
		setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		setTabSize( 4 );
	}

	@Override
	public void setText( String text )
	{
		super.setText( text );
		// Moving the caret to the start after each setText shows loaded text from its first line.
		setCaretPosition( 0 );
	}
}
