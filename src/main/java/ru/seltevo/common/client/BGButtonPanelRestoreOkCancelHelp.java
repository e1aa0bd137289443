package ru.seltevo.common.client;

/**
 * Кнопки "Сбросить" (reset), "OK" (ok), "Отмена" (cancel), "Справка" (help).
 */
public class BGButtonPanelRestoreOkCancelHelp
	extends BGButtonPanel
{
	public BGButtonPanelRestoreOkCancelHelp()
	{
		// Buttons appear left to right in this order, right-aligned as a group.
		super( new ButtonItem[] { RESET, OK, CANCEL, HELP } );
	}
}
