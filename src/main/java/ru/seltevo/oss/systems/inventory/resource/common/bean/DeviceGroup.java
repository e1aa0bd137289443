/*
 * Device group bean that implements Node over itself, so groups form a tree linked by parentId
 * with an optional comment. Its fields are set and read only through plain accessors.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;

/**
 * Группа устройств (дерево по parentId).
 */
public class DeviceGroup
    extends IdTitle
    implements Node<DeviceGroup>
{
    private int parentId;
    private String comment;
    /**
     * Child groups, stored through the Node setter; the field is null until assigned, so a group
     * read without its children has no list.
     */
    private List<DeviceGroup> children;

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
    public List<DeviceGroup> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( List<DeviceGroup> children )
    {
        this.children = children;
    }
}
