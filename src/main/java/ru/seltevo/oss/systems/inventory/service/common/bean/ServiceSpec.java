/*
 * Entity bean for a service specification that is also a node of a tree linked through parentId,
 * and is registered as a directory item tied to ServiceSpecModifiedEvent and ServiceService. The
 * inherited setters are overridden only to return ServiceSpec, so every setter except setChildren
 * can be chained in one expression while building an instance. The tree shape is held twice:
 * parentId names the parent, and children holds whatever list a caller attaches through
 * setChildren. Nothing in the class keeps these two in step.
 */
package ru.seltevo.oss.systems.inventory.service.common.bean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.systems.inventory.service.common.event.ServiceSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

/**
 * Спецификация услуги (дерево по parentId).
 */
@DirectoryItem( eventClass = ServiceSpecModifiedEvent.class, serviceClass = ServiceService.class )
public class ServiceSpec
    extends Entity
    implements Node<ServiceSpec>
{
    /**
     * Id of the parent specification, exposed to the Node contract through getParentId.
     */
    private int parentId;
    private String title;
    private int moduleId;
    private String identifier;
    private Date dateFrom;
    private Date dateTo;
    private String comment;
    private String description;
    /**
     * Stays null until setChildren is called; the list passed in is kept as is, so later changes
     * to it show through getChildren.
     */
    private List<ServiceSpec> children;

    /**
     * Calls the parent setter and returns this as ServiceSpec, so a chain such as setId( 1
     * ).setTitle( t ) keeps ServiceSpec methods in reach; the next three overrides follow the same
     * pattern.
     */
    @Override
    public ServiceSpec setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ServiceSpec setEntityId( int entityId )
    {
        super.setEntityId( entityId );
        return this;
    }

    @Override
    public ServiceSpec setEntitySpecId( int entitySpecId )
    {
        super.setEntitySpecId( entitySpecId );
        return this;
    }

    @Override
    public ServiceSpec setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
    {
        super.setEntityAttributes( entityAttributes );
        return this;
    }

    @Override
    public int getParentId()
    {
        return parentId;
    }

    public ServiceSpec setParentId( int parentId )
    {
        this.parentId = parentId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ServiceSpec setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ServiceSpec setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public ServiceSpec setIdentifier( String identifier )
    {
        this.identifier = identifier;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ServiceSpec setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ServiceSpec setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ServiceSpec setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public ServiceSpec setDescription( String description )
    {
        this.description = description;
        return this;
    }

    @Override
    public List<ServiceSpec> getChildren()
    {
        return children;
    }

    /**
     * Returns void, as the overridden declaration requires, so unlike the other setters it cannot
     * take part in a chain.
     */
    @Override
    public void setChildren( List<ServiceSpec> children )
    {
        this.children = children;
    }
}
