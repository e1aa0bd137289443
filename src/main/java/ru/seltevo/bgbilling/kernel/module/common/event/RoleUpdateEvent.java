/*
 * Event that names the changed role and the user who changed it. The protected no-argument
 * constructor is there for JAXB, and the public one passes the fixed values 0 and -1 as the first
 * two Event arguments.
 */
package ru.seltevo.bgbilling.kernel.module.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменена роль (-1 - изменены роли вообще).
 */
@XmlRootElement
public class RoleUpdateEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( RoleUpdateEvent.class );

    private int roleId;

    protected RoleUpdateEvent()
    {
    }

    public RoleUpdateEvent( int roleId, int userId )
    {
        super( 0, -1, userId );
        this.roleId = roleId;
    }

    public int getRoleId()
    {
        return roleId;
    }

    public void setRoleId( int roleId )
    {
        this.roleId = roleId;
    }
}
