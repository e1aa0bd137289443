/*
 * Event naming a changed IP resource by its category id and resource id, together with the module
 * and user behind the change; it carries only ids, not the resource data.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён IP-ресурс (или его категория).
 */
@XmlRootElement
public class IpResourceModifiedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( IpResourceModifiedEvent.class );

    private int ipResourceCategoryId;
    private int ipResourceId;

    protected IpResourceModifiedEvent()
    {
    }

    public IpResourceModifiedEvent( int moduleId, int userId, int ipResourceCategoryId, int ipResourceId )
    {
        // -1 fills the second Event argument, where the subscribe events in this package pass a
        // contract id; the user id goes third here.
        super( moduleId, -1, userId );
        this.ipResourceCategoryId = ipResourceCategoryId;
        this.ipResourceId = ipResourceId;
    }

    public int getIpResourceCategoryId()
    {
        return ipResourceCategoryId;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }
}
