/*
 * Event that carries the old and new state of an edited tariff group, with module and user ids,
 * all passed unchanged to the generic directory-item event base.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена группа тарифов.
 */
@XmlRootElement
public class TariffGroupModifiedEvent
    extends DirectoryItemModifiedEvent<TariffGroup>
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffGroupModifiedEvent.class );

    /**
     * JAXB needs this no-argument constructor to unmarshal the event; it sets no fields of its
     * own.
     */
    protected TariffGroupModifiedEvent()
    {
    }

    public TariffGroupModifiedEvent( int moduleId, int userId, TariffGroup oldItem, TariffGroup newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
