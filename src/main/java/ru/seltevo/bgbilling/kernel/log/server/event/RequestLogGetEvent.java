/*
 * Queue event, sent non-persistently, that asks the application named by applicationId to return
 * the raw log data behind a list of connection log entries for one device. The requester fills
 * logEntryList; the answer is put into the same event through setLogEntryResultList as
 * LogEntryResult items. prepareMessage copies applicationId into a JMS int property, which message
 * selectors can match on.
 */
package ru.seltevo.bgbilling.kernel.log.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

import ru.seltevo.bgbilling.kernel.event.EventType;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
@EventType(deliveryMode = DeliveryMode.NON_PERSISTENT)
public class RequestLogGetEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(RequestLogGetEvent.class);

	/**
	 * Идентификатор приложения.
	 */
	private final int applicationId;

	/**
	 * Идентификатор устройства, для которого запрашивается лог. Событие будет принято этим же - приложением.
	 */
	@XmlAttribute
	private final int deviceId;

	/**
	 * Параметры запрашиваемых записей лога
	 */
	private final List<ConnectionLogEntry> logEntryList;

	/**
	 * Ответ - содержимое лога
	 */
	private List<LogEntryResult> logEntryResultList;

	/**
	 * One returned log record: id and millis are written as XML attributes, while data, having no
	 * annotation, is mapped by JAXB's default rules.
	 */
	public static class LogEntryResult
	{
		private int id;
		private long millis;
		private String data;

		/**
		 * JAXB needs this no-argument constructor to unmarshal.
		 */
		public LogEntryResult()
		{
		}

		public LogEntryResult(int id, long millis, String data)
		{
			this.id = id;
			this.millis = millis;
			this.data = data;
		}

		@XmlAttribute
		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		@XmlAttribute
		public long getMillis()
		{
			return millis;
		}

		public void setMillis(long millis)
		{
			this.millis = millis;
		}

		public String getData()
		{
			return data;
		}

		public void setData(String data)
		{
			this.data = data;
		}
	}

	/**
	 * Used by JAXB; the final fields must be assigned, so they get -1 and null here.
	 */
	protected RequestLogGetEvent()
	{
		deviceId = -1;
		applicationId = -1;
		logEntryList = null;
	}

	public RequestLogGetEvent(int moduleId, int deviceId, int applicationId, List<ConnectionLogEntry> logEntryList)
	{
		super(moduleId, -1, 0);
		this.deviceId = deviceId;
		this.applicationId = applicationId;
		this.logEntryList = logEntryList;
	}

	/**
	 * Single-entry form: applicationId is taken from the entry, so entry must not be null.
	 */
	public RequestLogGetEvent(int moduleId, int deviceId, ConnectionLogEntry entry)
	{
		super(moduleId, -1, 0);
		this.deviceId = deviceId;

		this.applicationId = entry.getApplicationId();

		final List<ConnectionLogEntry> logEntryList = new ArrayList<>();
		logEntryList.add(entry);
		this.logEntryList = logEntryList;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public List<ConnectionLogEntry> getLogEntryList()
	{
		return logEntryList;
	}

	public List<LogEntryResult> getLogEntryResultList()
	{
		return logEntryResultList;
	}

	public void setLogEntryResultList(List<LogEntryResult> logEntryResultList)
	{
		this.logEntryResultList = logEntryResultList;
	}

	public int getApplicationId()
	{
		return applicationId;
	}

	@Override
	public void prepareMessage(Message message) throws JMSException
	{
		// The base class prepares the message first; applicationId is added afterwards as an int
		// property.
		super.prepareMessage(message);

		message.setIntProperty("applicationId", applicationId);
	}
}
