/*
 * Directory change event for UserInfo, named by UserInfo's @DirectoryItem, carrying the acting
 * user and the old and new values.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.event;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

public class UserInfoModifiedEvent
    extends DirectoryItemModifiedEvent<UserInfo>
{
    public UserInfoModifiedEvent()
    {
    }

    public UserInfoModifiedEvent( int userId, UserInfo oldValue, UserInfo newValue )
    {
        // The first superclass argument is fixed at 0 here too.
        super( 0, userId, oldValue, newValue );
    }
}
