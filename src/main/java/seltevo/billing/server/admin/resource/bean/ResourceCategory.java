/*
 * Mutable tree node. The self-referencing type parameter makes subCategories hold the concrete
 * subclass, so the children of an IP category are IP categories.
 */
package seltevo.billing.server.admin.resource.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Категория ресурсов: узел дерева категорий.
 */
public abstract class ResourceCategory<T extends ResourceCategory<T>>
{
    private int id;
    private int parentId;
    private String title;
    private String comment;
    /**
     * Starts as an empty list, so a new node has no children rather than null; setSubCategories
     * replaces the list reference.
     */
    private List<T> subCategories = new ArrayList<>();

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public List<T> getSubCategories()
    {
        return subCategories;
    }

    public void setSubCategories( List<T> subCategories )
    {
        this.subCategories = subCategories;
    }
}
