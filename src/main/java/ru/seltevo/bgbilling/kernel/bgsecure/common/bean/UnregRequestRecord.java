/*
 * Holds one request record: the user and contract it concerns, the time it was last seen, and the
 * action, module id and name, service and operation involved. Every getter is exposed as an XML
 * attribute. Most setters carry a @Column name that ties the field to a database column, and all
 * of them return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;

import javax.persistence.Column;

import ru.seltevo.common.model.ContractIdable;
import ru.seltevo.common.xml.XmlAdapters;

public class UnregRequestRecord implements ContractIdable
{
	private LocalDateTime lastTime;
	private int userId;
	private int contractId;
	private String action;
	/**
	 * Kept as a String, not an int, so module keys that are not plain numbers still fit.
	 */
	private String moduleId;
	private String moduleName;
	private String service;
	private String operation;

	public UnregRequestRecord()
	{
	}

	@XmlAttribute
	public String getAction()
	{
		return action;
	}

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	/**
	 * JAXB has no built-in mapping for LocalDateTime, so XmlAdapters.LocalDateTimeAdapter converts
	 * the value to and from the attribute text.
	 */
	@XmlAttribute
	@XmlJavaTypeAdapter(type=LocalDateTime.class, value=XmlAdapters.LocalDateTimeAdapter.class)
	public LocalDateTime getLastTime()
	{
		return lastTime;
	}

	@XmlAttribute
	public String getModuleId()
	{
		return moduleId;
	}

	@XmlAttribute
	public String getModuleName()
	{
		return moduleName;
	}

	@XmlAttribute
	public String getOperation()
	{
		return operation;
	}

	@XmlAttribute
	public String getService()
	{
		return service;
	}

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	@Column(name="action")
	public UnregRequestRecord setAction( String action)
	{
		this.action = action;
		return this;
	}

	@Column(name="contract_id")
	public UnregRequestRecord setContractId( int contractId)
	{
		this.contractId = contractId;
		return this;
	}

	@Column(name="last_time")
	public UnregRequestRecord setLastTime( LocalDateTime lastTime)
	{
		this.lastTime = lastTime;
		return this;
	}

	@Column(name="module_id")
	public UnregRequestRecord setModuleId( String moduleId)
	{
		this.moduleId = moduleId;
		return this;
	}

	public UnregRequestRecord setModuleName( String moduleName)
	{
		this.moduleName = moduleName;
		return this;
	}

	@Column(name="operation")
	public UnregRequestRecord setOperation( String operation)
	{
		this.operation = operation;
		return this;
	}

	@Column(name="service")
	public UnregRequestRecord setService( String service)
	{
		this.service = service;
		return this;
	}

	@Column(name="user_id")
	public UnregRequestRecord setUserId( int userId)
	{
		this.userId = userId;
		return this;
	}

}
