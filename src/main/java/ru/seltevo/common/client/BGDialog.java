package ru.seltevo.common.client;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Диалог клиента, владелец - главное окно.
 */
public class BGDialog
	extends JDialog
{
	/**
	 * Итог закрытия диалога ("ok", "cancel"...), задается наследником.
	 */
	protected String result;

	public BGDialog()
	{
		// The owner is JOptionPane's root frame, not the window that opened the dialog.
		super( JOptionPane.getRootFrame() );
	}

	public BGDialog( String title )
	{
		this();
		setTitle( title );
	}

	public BGDialog( String title, boolean modal )
	{
		this( title );
		setModal( modal );
	}

	/**
	 * Текущий контекст клиента, без него - контекст ядра.
	 */
	public ClientContext getContext()
	{
		ClientContext current = ClientContext.get();
		return current != null ? current : ClientContext.getKernelContext();
	}

	/**
	 * Размещение окна по центру экрана.
	 */
	public void moveWindowToCenterScreen()
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		// Centred on screen, and clamped to 0 so an oversized dialog keeps its top-left corner
		// visible. Example: screen width 1280, dialog width 1400 gives (1280-1400)/2 = -60, then
		// 0.
		setLocation( Math.max( 0, (screen.width - size.width) / 2 ), Math.max( 0, (screen.height - size.height) / 2 ) );
	}

	/**
	 * Показ диалога: размер по содержимому, по центру экрана; для модального - итог закрытия (result).
	 */
	public String showDialog()
	{
		pack();
		moveWindowToCenterScreen();
		// For a modal dialog this blocks until it is hidden, so result is the value set on close.
		// A non-modal dialog returns at once with whatever result holds now.
		setVisible( true );
		return result;
	}

	/**
	 * Справка по разделу key.
	 */
	public void openHelp( String key )
	{
		ClientUtils.showMessageDialog( "Справка по разделу \"" + key + "\" не установлена.", getTitle() );
	}
}
