/*
 * An event that only names the contract whose tariffs changed and carries no other data.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменены тарифы договора (добавлен, изменён или удалён тарифный план договора).
 */
@XmlRootElement
public class ContractTariffChangedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffChangedEvent.class );

	public ContractTariffChangedEvent() {}

	public ContractTariffChangedEvent( final int contractId )
	{
		// The first and third Event arguments are 0.
		super( 0, contractId, 0 );
	}
}
