/*
 * Immutable event carrying a single contract id; handlers read it through getContractId.
 */
package ru.seltevo.bgbilling.client.event;

/**
 * Перестроить панели параметров контрагента договора.
 */
public class CustomerPanelReinitEvent
{
	private final int contractId;

	public CustomerPanelReinitEvent( int contractId )
	{
		this.contractId = contractId;
	}

	public int getContractId()
	{
		return contractId;
	}
}
