package ru.seltevo.bgbilling.client.common;

/**
 * Дата и время "дд.мм.гггг чч:мм:сс" без рамки.
 */
public class BGControlPanelDateWithTime
	extends BGControlPanelDate
{
	public BGControlPanelDateWithTime()
	{
		// No border, and seconds are required when parsing the time.
		super( "dd.MM.yyyy HH:mm:ss", false );
	}
}
