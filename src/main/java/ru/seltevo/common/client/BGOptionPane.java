/*
 * Wraps a JOptionPane and the dialog it creates around a caller's panel and buttons; the caller
 * wires up the buttons and shows getDialog(). The first button is the initial value. The last
 * button gets a listener that closes and disposes the dialog only when there are at least two
 * buttons, it reads "Отмена" and it has no listener yet.
 */
package ru.seltevo.common.client;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Модальный диалог с панелью и кнопками; по умолчанию кнопки "OK" (действие задает вызывающий)
 * и "Отмена" (закрывает диалог).
 */
public class BGOptionPane
{
	private final JOptionPane optionPane;
	private final JDialog dialog;
	private final Object[] options;

	public BGOptionPane( JComponent panel, String title )
	{
		this( panel, title, defaultButtons() );
	}

	public BGOptionPane( JComponent panel, String title, JButton[] buttons )
	{
		options = buttons;
		optionPane = new JOptionPane( panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options.length > 0 ? options[0] : null );
		dialog = optionPane.createDialog( JOptionPane.getRootFrame(), title );
		dialog.setResizable( true );
		// The listener-count check keeps a caller's own cancel handling in place. With the default
		// pair, the OK button has no listener here and does nothing until the caller adds one.
		if( buttons.length > 1 && "Отмена".equals( buttons[buttons.length - 1].getText() ) && buttons[buttons.length - 1].getActionListeners().length == 0 )
		{
			buttons[buttons.length - 1].addActionListener( e -> {
				dialog.setVisible( false );
				dialog.dispose();
			} );
		}
	}

	private static JButton[] defaultButtons()
	{
		return new JButton[] { new JButton( "OK" ), new JButton( "Отмена" ) };
	}

	public JDialog getDialog()
	{
		return dialog;
	}

	public Object[] getOptions()
	{
		return options;
	}
}
