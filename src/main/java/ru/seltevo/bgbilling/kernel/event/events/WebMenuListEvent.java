/*
 * Local event that lets handlers add menu items for a contract. Handlers work with the data array,
 * which can be replaced through setData, and the contract is fixed at construction.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;

/**
 * Событие, позволяющее добавить пункты в меню
 */
@XmlRootElement
public class WebMenuListEvent extends LocalEvent
{
	/**
	 * Starts as an empty array, but the public constructor overwrites it with the argument, which
	 * may be null.
	 */
	private Object[] data = new Object[0];
	private Contract contract;

	@SuppressWarnings("unused")
	protected WebMenuListEvent()
	{

	}

	public WebMenuListEvent(Contract contract, Object[] data)
	{
		// contract must not be null, because its id is read first; user id is fixed at -1.
		super(0, contract.getId(), -1);
		setData(data);
		setContract(contract);
	}

	public Object[] getData() {
		return data;
	}

	public void setData(Object[] data) {
		this.data = data;
	}

	public Contract getContract()
	{
		return contract;
	}
	private void setContract(Contract contract)
	{
		this.contract = contract;
	}
}
