package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие таймера
 */
@XmlRootElement
public class TimerEvent extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(TimerEvent.class);

	/**
	 * Флаг генерации таймер-события, который может быть использован для
	 * различия событий таймера, сгенерированных разными таймерами
	 */
	private int flag;

	@SuppressWarnings("unused")
	protected TimerEvent()
	{

	}

	/**
	 * The user id is fixed at 0, and the flag tells apart which timer fired.
	 */
	public TimerEvent(int contractId, int flag)
	{
		super(0, contractId, 0);
		this.flag = flag;
	}

	public int getFlag()
	{
		return flag;
	}
}
