/*
 * IP category bean that implements Node over itself, so categories form a tree linked by parentId
 * and also carry a comment.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;

/**
 * Категория IP-ресурсов (дерево по parentId).
 */
public class IpCategory
    extends IdTitle
    implements Node<IpCategory>
{
    private int parentId;
    private String comment;
    /**
     * Child categories, set through the Node setter; the field is null until tree building assigns
     * a list.
     */
    private List<IpCategory> children;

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
    public List<IpCategory> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( List<IpCategory> children )
    {
        this.children = children;
    }
}
