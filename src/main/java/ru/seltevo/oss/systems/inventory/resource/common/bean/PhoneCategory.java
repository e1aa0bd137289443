/*
 * Phone number category that implements Node over itself, so categories form a tree by parentId;
 * it has no comment field.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;

/**
 * Категория ресурсов телефонных номеров (дерево по parentId).
 */
public class PhoneCategory
    extends IdTitle
    implements Node<PhoneCategory>
{
    private int parentId;
    /**
     * Children set through the Node setter; the field is null until a tree is built.
     */
    private List<PhoneCategory> children;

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
    public List<PhoneCategory> getChildren()
    {
        return children;
    }

    @Override
    public void setChildren( List<PhoneCategory> children )
    {
        this.children = children;
    }
}
