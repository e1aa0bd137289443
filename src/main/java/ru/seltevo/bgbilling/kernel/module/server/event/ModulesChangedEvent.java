/*
 * JAXB-serializable event saying that the list of modules has changed, raised on behalf of a user
 * id. The user id is passed to Event together with the fixed values 0 and -1. An optional flag
 * tells receivers whether actions XML must be reloaded.
 */
package ru.seltevo.bgbilling.kernel.module.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменили список модулей.
 *
 */
@XmlRootElement
public class ModulesChangedEvent
        extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ModulesChangedEvent.class );

    /**
     * Stays false unless the two-argument constructor or the setter sets it.
     */
    private boolean needReloadActionsXml = false;

    /**
     * No-argument constructor required for JAXB unmarshalling.
     */
    protected ModulesChangedEvent()
    {
    }

    public ModulesChangedEvent( final int userId )
    {
        super( 0, -1, userId );
    }

    public ModulesChangedEvent( final int userId, boolean needReloadXml )
    {
        super( 0, -1, userId );
        this.needReloadActionsXml = needReloadXml;
    }

    public boolean isNeedReloadActionsXml()
    {
        return needReloadActionsXml;
    }

    public void setNeedReloadActionsXml( boolean needReloadActionsXml )
    {
        this.needReloadActionsXml = needReloadActionsXml;
    }
}
