/*
 * One selectable item of a list attribute, held as an id and title and registered as a directory
 * item with its event and service; the setters are overridden only so chained calls return this
 * type.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.event.EntitySpecAttrListItemModifiedEvent;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

/**
 * Значение атрибута-списка.
 */
@DirectoryItem( eventClass = EntitySpecAttrListItemModifiedEvent.class, serviceClass = EntityService.class )
public class EntitySpecAttrListItem
    extends IdTitle
{
    @Override
    public EntitySpecAttrListItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public EntitySpecAttrListItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }
}
