/*
 * Immutable event pairing a module id with a contract id; both values are set once in the
 * constructor and exposed through getters.
 */
package ru.seltevo.bgbilling.client.event;

/**
 * Данные договора изменены: обновить его дерево/отчет.
 */
public class UpdateContractTreeEvent
{
	private final int moduleId;
	private final int contractId;

	public UpdateContractTreeEvent( int moduleId, int contractId )
	{
		this.moduleId = moduleId;
		this.contractId = contractId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}
}
