/*
 * Event that carries the old and new state of an edited tariff plan, with module and user ids, all
 * passed unchanged to the generic directory-item event base.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён тарифный план.
 */
@XmlRootElement
public class TariffPlanModifiedEvent
    extends DirectoryItemModifiedEvent<TariffPlan>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffPlanModifiedEvent.class );

    /**
     * JAXB needs this no-argument constructor to unmarshal the event; it sets no fields of its
     * own.
     */
    protected TariffPlanModifiedEvent()
    {
    }

    public TariffPlanModifiedEvent( int moduleId, int userId, TariffPlan oldItem, TariffPlan newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
