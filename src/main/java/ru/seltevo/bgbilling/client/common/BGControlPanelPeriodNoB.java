/*
 * A period panel with dd.MM.yyyy fields and no titled border.
 */
package ru.seltevo.bgbilling.client.common;

/**
 * Период без рамки.
 */
public class BGControlPanelPeriodNoB
	extends BGControlPanelPeriod
{
	public BGControlPanelPeriodNoB()
	{
		super( "dd.MM.yyyy", false );
	}
}
