/*
 * Change event for a Quarter directory item, holding the old and new values with the module and
 * user ids, and usable as an XML root element.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

@XmlRootElement
public class QuarterModifiedEvent
    extends DirectoryItemModifiedEvent<Quarter>
{
    /**
     * The serial id is derived from the class by SerialUtils, so it follows the class rather than
     * a hand-kept constant.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( QuarterModifiedEvent.class );

    protected QuarterModifiedEvent()
    {
    }

    public QuarterModifiedEvent( int moduleId, int userId, Quarter oldItem, Quarter newItem )
    {
        super( moduleId, userId, oldItem, newItem );
    }

    public Quarter getNewItem()
    {
        return getNewValue();
    }
}
