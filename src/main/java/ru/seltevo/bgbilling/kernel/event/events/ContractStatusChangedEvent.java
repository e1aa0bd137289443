/*
 * Event reporting a contract status change; it carries the ContractStatus object and takes its
 * contract id from it, with module id 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие о смене статуса
 */
@XmlRootElement
public class ContractStatusChangedEvent extends Event
{

	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractStatusChangedEvent.class);

	private ContractStatus status;

	@SuppressWarnings("unused")
	protected ContractStatusChangedEvent()
	{

	}

	public ContractStatusChangedEvent(ContractStatus status, int userId)
	{
		// status must not be null, because its contract id is read before the field is assigned.
		super(0, status.getContractId(), userId);
		this.status = status;
	}

	public ContractStatus getStatus()
	{
		return status;
	}
}
