/*
 * Event that carries the id of a permission kit, the ids of the roles it belongs to, and whether
 * the kit was updated or deleted. The short constructor fills in an empty role list and user 0.
 * Both public constructors pass the same fixed first two values to the Event constructor.
 */
package ru.seltevo.bgbilling.kernel.module.common.event;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён или удалён набор разрешений (0 - наборы вообще) и роли, в которые он входит.
 */
@XmlRootElement
public class PermissionKitUpdateEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PermissionKitUpdateEvent.class );

    public enum EventType
    {
        UPDATE, DELETE
    }

    private int permissionKitId;
    private List<Integer> roleIds = new ArrayList<>();
    private EventType type;

    /**
     * No-argument constructor for JAXB, which needs one to create the object before filling its
     * properties.
     */
    protected PermissionKitUpdateEvent()
    {
    }

    public PermissionKitUpdateEvent( int permissionKitId, EventType type )
    {
        this( permissionKitId, new ArrayList<>(), 0, type );
    }

    public PermissionKitUpdateEvent( int permissionKitId, List<Integer> roleIds, int userId, EventType type )
    {
        super( 0, -1, userId );
        this.permissionKitId = permissionKitId;
        // The list is kept by reference, not copied.
        this.roleIds = roleIds;
        this.type = type;
    }

    public int getPermissionKitId()
    {
        return permissionKitId;
    }

    public void setPermissionKitId( int permissionKitId )
    {
        this.permissionKitId = permissionKitId;
    }

    public List<Integer> getRoleIds()
    {
        return roleIds;
    }

    public void setRoleIds( List<Integer> roleIds )
    {
        this.roleIds = roleIds;
    }

    public EventType getType()
    {
        return type;
    }

    public void setType( EventType type )
    {
        this.type = type;
    }
}
