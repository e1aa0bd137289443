/*
 * A user entry in the users directory: the id from Id plus a name. The annotation links it to
 * UserInfoModifiedEvent and UserService.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.bgsecure.common.event.UserInfoModifiedEvent;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Id;

/**
 * Пользователь в справочнике пользователей: код и имя.
 */
@DirectoryItem( eventClass = UserInfoModifiedEvent.class, serviceClass = UserService.class )
public class UserInfo
    extends Id
{
    private String name;

    public UserInfo()
    {
    }

    /**
     * Sets both id and name in one step.
     */
    public UserInfo( int id, String name )
    {
        setId( id );
        this.name = name;
    }

    @XmlAttribute
    public String getName()
    {
        return name;
    }

    public UserInfo setName( String name )
    {
        this.name = name;
        return this;
    }

    /**
     * Narrows the return type, so setId chains with setName.
     */
    @Override
    public UserInfo setId( int id )
    {
        super.setId( id );
        return this;
    }

    /**
     * Returns the name alone, which is null when no name was set.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
