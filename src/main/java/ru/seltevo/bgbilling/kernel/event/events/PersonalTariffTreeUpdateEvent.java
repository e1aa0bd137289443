/*
 * Queue event announcing a change in the parameter tree of personal tariff ptid for a contract,
 * with module id 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения параметров в дереве параметров персонального тарифа
 */
@XmlRootElement
public class PersonalTariffTreeUpdateEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(PersonalTariffTreeUpdateEvent.class);

	private int ptid = -1;

	@SuppressWarnings("unused")
	protected PersonalTariffTreeUpdateEvent()
	{

	}

	/**
	 * Argument order is user, contract, ptid; ptid keeps its default of -1 when the no-arg
	 * constructor is used.
	 */
	public PersonalTariffTreeUpdateEvent(int userId, int contractId, int ptid)
	{
		super(0, contractId, userId);

		this.ptid = ptid;
	}

	public int getPtid()
	{
		return ptid;
	}
}
