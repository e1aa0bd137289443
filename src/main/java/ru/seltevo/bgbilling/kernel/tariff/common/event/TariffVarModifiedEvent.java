/*
 * Event that marks a tariff variable, or its values, as changed; it carries only the variable id,
 * on top of the base Event, and is XML-bound through JAXB.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена переменная тарифного плана или её значения.
 */
@XmlRootElement
public class TariffVarModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffVarModifiedEvent.class );

    private int tariffVarId;

    protected TariffVarModifiedEvent()
    {
    }

    public TariffVarModifiedEvent( int tariffVarId )
    {
        // Each of the base Event's three constructor arguments is given as zero, so the variable
        // id is the only data this event adds.
        super( 0, 0, 0 );
        this.tariffVarId = tariffVarId;
    }

    public int getTariffVarId()
    {
        return tariffVarId;
    }

    public void setTariffVarId( int tariffVarId )
    {
        this.tariffVarId = tariffVarId;
    }
}
