/*
 * VLAN category that implements Node over itself, so categories form a tree linked by parentId.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;

/**
 * Категория VLAN-ресурсов (дерево по parentId).
 */
public class VlanCategory
    extends IdTitle
    implements Node<VlanCategory>
{
    private int parentId;
    /**
     * Children set through the Node setter; the field is null until assigned.
     */
    private List<VlanCategory> children;

    @Override
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    @Override
    public List<VlanCategory> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( List<VlanCategory> children )
    {
        this.children = children;
    }
}
