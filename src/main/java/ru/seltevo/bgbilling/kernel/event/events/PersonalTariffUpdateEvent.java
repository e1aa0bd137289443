/*
 * Queue event announcing a change to a record of personal tariff ptid for a contract, with module
 * id 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения параметров записи в дереве параметров персонального тарифа
 */
@XmlRootElement
public class PersonalTariffUpdateEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(PersonalTariffUpdateEvent.class);

	private int ptid = -1;

	@SuppressWarnings("unused")
	protected PersonalTariffUpdateEvent()
	{

	}

	/**
	 * Argument order is user, contract, ptid; the no-arg constructor leaves ptid at -1.
	 */
	public PersonalTariffUpdateEvent(int userId, int contractId, int ptid)
	{
		super(0, contractId, userId);

		this.ptid = ptid;
	}

	public int getPtid()
	{
		return ptid;
	}
}
