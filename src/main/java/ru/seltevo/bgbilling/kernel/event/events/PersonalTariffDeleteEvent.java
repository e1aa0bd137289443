/*
 * Queue event announcing deletion of the personal tariff with id ptid for a contract, with module
 * id 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие удаления персонального тарифа
 */
@XmlRootElement
public class PersonalTariffDeleteEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(PersonalTariffDeleteEvent.class);

	private int ptid = -1;

	@SuppressWarnings("unused")
	protected PersonalTariffDeleteEvent()
	{

	}

	/**
	 * Argument order is user, contract, ptid; the no-arg constructor leaves ptid at -1.
	 */
	public PersonalTariffDeleteEvent(int userId, int contractId, int ptid)
	{
		super(0, contractId, userId);

		this.ptid = ptid;
	}

	public int getPtid()
	{
		return ptid;
	}
}
