/*
 * Directory change event for GroupRight items, carrying the acting user id and the old and new
 * values.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.event;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

public class GroupRightModifiedEvent
    extends DirectoryItemModifiedEvent<GroupRight>
{
    public GroupRightModifiedEvent()
    {
    }

    public GroupRightModifiedEvent( int userId, GroupRight oldValue, GroupRight newValue )
    {
        // Always passes 0 as the first superclass argument.
        super( 0, userId, oldValue, newValue );
    }
}
