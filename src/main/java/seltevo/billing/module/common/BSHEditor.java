package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Редактор кода (моноширинный шрифт, табуляция 4).
 */
public class BSHEditor
	extends JPanel
{
	private final JTextArea textArea = new JTextArea();

	/**
	 * The text area sits in a scroll pane and fills the panel.
	 */
	public BSHEditor()
	{
		super( new BorderLayout() );
		textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		textArea.setTabSize( 4 );
		add( new JScrollPane( textArea ), BorderLayout.CENTER );
	}

	public String getText()
	{
		return textArea.getText();
	}

	public void setText( String text )
	{
		textArea.setText( text );
		// Moving the caret to 0 scrolls the view back to the first line after a load.
		textArea.setCaretPosition( 0 );
	}

	public JTextArea getTextArea()
	{
		return textArea;
	}
}
