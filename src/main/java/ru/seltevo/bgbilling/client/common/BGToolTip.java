/*
 * Shows a message as a coloured popup just below a component and hides it after a fixed delay. If
 * the component is not on screen, it shows a dialog instead.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * Всплывающая подсказка под компонентом, скрывается через несколько секунд.
 */
public class BGToolTip
{
	/**
	 * Time in milliseconds before the popup hides, so 4 seconds.
	 */
	private static final int DELAY = 4000;

	public static void showMessage( JComponent component, String message )
	{
		show( component, message, new Color( 255, 255, 225 ), Color.BLACK );
	}

	public static void showErrorMessage( JComponent component, String message )
	{
		// The error variant first asks to move focus to the component it describes.
		component.requestFocusInWindow();
		show( component, message, new Color( 255, 225, 225 ), new Color( 160, 0, 0 ) );
	}

	private static void show( JComponent component, String message, Color background, Color foreground )
	{
		// getLocationOnScreen throws for a component that is not showing, so a dialog is used
		// instead.
		if( !component.isShowing() )
		{
			ru.seltevo.bgbilling.client.util.ClientUtils.showMessageDialog( message );
			return;
		}
		JLabel label = new JLabel( message );
		label.setOpaque( true );
		label.setBackground( background );
		label.setForeground( foreground );
		label.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( foreground ),
			BorderFactory.createEmptyBorder( 3, 5, 3, 5 ) ) );
		Point point = component.getLocationOnScreen();
		// The popup's top left corner sits at the component's bottom left corner.
		Popup popup = PopupFactory.getSharedInstance().getPopup( component, label, point.x, point.y + component.getHeight() );
		popup.show();
		// A one-shot timer hides this popup. Each call makes its own popup, so quick repeated
		// calls can overlap.
		Timer timer = new Timer( DELAY, e -> popup.hide() );
		timer.setRepeats( false );
		timer.start();
	}
}
