/*
 * Carries a Domain change, with the item before and after, together with the module and user ids,
 * and passes them to the generic directory event.
 */
package ru.seltevo.oss.kernel.directories.domain.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

@XmlRootElement
public class DomainModifiedEvent
    extends DirectoryItemModifiedEvent<Domain>
{
    /**
     * The serial version is derived from the class through SerialUtils rather than written as a
     * literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( DomainModifiedEvent.class );

    protected DomainModifiedEvent()
    {
    }

    public DomainModifiedEvent( int moduleId, int userId, Domain oldItem, Domain newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }
}
