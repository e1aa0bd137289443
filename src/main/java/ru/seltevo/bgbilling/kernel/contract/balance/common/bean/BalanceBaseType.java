/*
 * A node of the payment or charge type tree. Id and title come from IdTitle, and parentId links
 * the node to its parent. Each setter, including the overrides of IdTitle's, returns this as
 * BalanceBaseType so chains keep the type; subclasses override them again to narrow it further.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип платежа или расхода: узел дерева типов (type 1 - папка, 0 - тип), parentId - родитель.
 */
public class BalanceBaseType
    extends IdTitle
{
    private int type;
    /**
     * Defaults to true for nodes built with the no-arg constructor; the five-argument constructor
     * overwrites it with its argument.
     */
    private boolean editable = true;
    private int parentId;

    public BalanceBaseType()
    {
    }

    public BalanceBaseType( int id, String title, int type, boolean editable, int parentId )
    {
        super( id, title );
        this.type = type;
        this.editable = editable;
        this.parentId = parentId;
    }

    @Override
    public BalanceBaseType setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public BalanceBaseType setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getType()
    {
        return type;
    }

    public BalanceBaseType setType( int type )
    {
        this.type = type;
        return this;
    }

    public boolean getEditable()
    {
        return editable;
    }

    public BalanceBaseType setEditable( boolean editable )
    {
        this.editable = editable;
        return this;
    }

    public int getParentId()
    {
        return parentId;
    }

    public BalanceBaseType setParentId( int parentId )
    {
        this.parentId = parentId;
        return this;
    }

    /**
     * Returns only the title, so combo boxes and tree cells that call toString show the type by
     * name.
     */
    @Override
    public String toString()
    {
        return getTitle();
    }
}
