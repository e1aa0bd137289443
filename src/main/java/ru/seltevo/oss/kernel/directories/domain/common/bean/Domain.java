/*
 * Holds a contract domain that sits in a tree through parentId, with a comment and an optional
 * list of children. The annotation ties this bean to its modification event and its web service.
 * setId and setTitle are overridden only to return Domain, so calls can be chained.
 */
package ru.seltevo.oss.kernel.directories.domain.common.bean;

import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

/**
 * Домен договоров; домены образуют дерево по parentId.
 */
@DirectoryItem( eventClass = DomainModifiedEvent.class, serviceClass = DomainService.class )
public class Domain
    extends IdTitle
    implements Node<Domain>
{
    private int parentId;
    private String comment;
    /**
     * Not initialised, so it stays null until setChildren is called.
     */
    private List<Domain> children;

    @Override
    public Domain setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Domain setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    @Override
    public List<Domain> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( List<Domain> children )
    {
        this.children = children;
    }
}
