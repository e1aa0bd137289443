/*
 * Attribute spec for entities, registered as a directory item with its modified event and service;
 * the setters for id, title, type and comment are overridden only to return EntitySpecAttr, so
 * chained calls keep this type.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.oss.kernel.entity.common.event.EntitySpecAttrModifiedEvent;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

@DirectoryItem( eventClass = EntitySpecAttrModifiedEvent.class, serviceClass = EntityService.class )
public class EntitySpecAttr
    extends AbstractSpecAttr
{
    @Override
    public EntitySpecAttr setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public EntitySpecAttr setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public EntitySpecAttr setType( int type )
    {
        super.setType( type );
        return this;
    }

    @Override
    public EntitySpecAttr setComment( String comment )
    {
        super.setComment( comment );
        return this;
    }
}
