/*
 * Describes an entity specification: id, title, comment and an ordered list of attribute specs,
 * registered as a directory item with its modified event and service. The setters return this for
 * chaining, and toEntitySpecDTO flattens the spec into a DTO that keeps only the attribute ids.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.dto.EntitySpecDTO;
import ru.seltevo.oss.kernel.entity.common.event.EntitySpecModifiedEvent;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

/**
 * Спецификация сущности: упорядоченный набор атрибутов.
 */
@DirectoryItem( eventClass = EntitySpecModifiedEvent.class, serviceClass = EntityService.class )
public class EntitySpec
    extends IdTitle
{
    /**
     * Empty rather than null by default.
     */
    private String comment = "";
    private List<EntitySpecAttr> attributeList = new ArrayList<>();

    @Override
    public EntitySpec setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public EntitySpec setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public EntitySpec setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public List<EntitySpecAttr> getAttributeList()
    {
        return attributeList;
    }

    public EntitySpec setAttributeList( List<EntitySpecAttr> attributeList )
    {
        this.attributeList = attributeList;
        return this;
    }

    public EntitySpecDTO toEntitySpecDTO()
    {
        // Ids keep the order of attributeList; toList gives an unmodifiable list, which the DTO
        // constructor copies into its own ArrayList.
        return new EntitySpecDTO( getId(), getTitle(), comment,
                                  attributeList.stream().map( EntitySpecAttr::getId ).toList() );
    }
}
