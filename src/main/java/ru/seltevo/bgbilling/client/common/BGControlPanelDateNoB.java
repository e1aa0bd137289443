/*
 * Date panel with the default pattern and no titled border.
 */
package ru.seltevo.bgbilling.client.common;

/**
 * Дата без рамки.
 */
public class BGControlPanelDateNoB
	extends BGControlPanelDate
{
	public BGControlPanelDateNoB()
	{
		super( "dd.MM.yyyy", false );
	}
}
