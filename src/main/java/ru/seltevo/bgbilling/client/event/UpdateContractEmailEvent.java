/*
 * Immutable event pairing a contract id with the id of the changed parameter; both are fixed at
 * construction and only read afterwards.
 */
package ru.seltevo.bgbilling.client.event;

/**
 * Изменен параметр e-mail договора.
 */
public class UpdateContractEmailEvent
{
	private final int contractId;
	private final int parameterId;

	public UpdateContractEmailEvent( int contractId, int parameterId )
	{
		this.contractId = contractId;
		this.parameterId = parameterId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getParameterId()
	{
		return parameterId;
	}
}
