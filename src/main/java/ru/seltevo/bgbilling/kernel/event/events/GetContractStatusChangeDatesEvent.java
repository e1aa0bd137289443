/*
 * Local event for one contract, carrying its current status and a date. Handlers answer by setting
 * two lists: dates when the status changed and dates when each status ended. Both lists stay null
 * until a handler sets them, so readers must check for null.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие на получение списка дат, когда изменился статус договора
 */
@XmlRootElement
public class GetContractStatusChangeDatesEvent extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(GetContractStatusChangeDatesEvent.class);

	private Date date;				// дата смены статуса
	private int currentStatus;		// текущий статус договора
	private List<Date> dateList;	// список дат смены статуса
	private List<Date> dateToList;	// список дат завершения статуса

	@SuppressWarnings("unused")
	protected GetContractStatusChangeDatesEvent()
	{

	}

	public GetContractStatusChangeDatesEvent(int userId, int contractId, int currentStatus, Date date)
	{
		super(0, contractId, userId);
		this.currentStatus = currentStatus;
		this.date = date;
	}

	/**
	 * null until setDateList is called; the no-arg constructor also leaves date null and
	 * currentStatus 0.
	 */
	public List<Date> getDateList()
	{
		return dateList;
	}

	public List<Date> getDateToList()
	{
		return dateToList;
	}

	public void setDateList(List<Date> dateList)
	{
		this.dateList = dateList;
	}

	public void setDateToList(List<Date> dateToList)
	{
		this.dateToList = dateToList;
	}

	public Date getDate()
	{
		return date;
	}

	public int getCurrentStatus()
	{
		return currentStatus;
	}
}
