package ru.seltevo.common.client;

import javax.swing.JButton;

/**
 * Кнопки "OK" (команда ok) и "Отмена" (cancel).
 */
public class BGButtonPanelOkCancel
	extends BGButtonPanel
{
	public BGButtonPanelOkCancel()
	{
		// Array order is screen order: OK, then Cancel.
		super( new ButtonItem[] { OK, CANCEL } );
	}

	public JButton getButtonOk()
	{
		return getButton( OK.command );
	}
}
