/*
 * Immutable wrapper linking a node object to its place in the loaded tree. execute passes the node
 * its own treeNodeId, the caller's id as the parent, and this holder. TariffTreeNode.execute then
 * calls back executeChildren when the request passes. Each child receives this holder's id as its
 * parent id, which gives a depth-first walk.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел загруженного дерева: код (код дерева в старших 32 битах, код узла в младших), глубина
 * (0 - собственное дерево, больше - родительские), узел и его потомки.
 */
public final class TariffTreeNodeHolder
{
    private final long treeNodeId;
    private final int deep;
    private final TariffTreeNode<?, ?, ?, ?> node;
    private final TariffTreeNodeHolder[] children;

    public TariffTreeNodeHolder( long treeNodeId, int deep, TariffTreeNode<?, ?, ?, ?> node, TariffTreeNodeHolder[] children )
    {
        this.treeNodeId = treeNodeId;
        this.deep = deep;
        this.node = node;
        this.children = children;
    }

    public long getTreeNodeId()
    {
        return treeNodeId;
    }

    public int getDeep()
    {
        return deep;
    }

    public TariffTreeNode<?, ?, ?, ?> getNode()
    {
        return node;
    }

    public TariffTreeNodeHolder[] getChildren()
    {
        return children;
    }

    /**
     * The raw cast is needed because the node's type parameters are wildcards here. A request or
     * context of the wrong type for a node is not caught at compile time.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int execute( Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext ctx, TreeContext treeContext, ThreadContext workerContext )
    {
        return ((TariffTreeNode)node).execute( treeNodeId, parentTreeNodeId, req, this, ctx, treeContext, workerContext );
    }

    public void executeChildren( AbstractTariffRequest<?> req, TariffContext ctx, TreeContext treeContext, ThreadContext workerContext )
    {
        // A null children array marks a leaf. Otherwise every child runs in array order, and the
        // children's results are ignored.
        if( children != null )
        {
            for( TariffTreeNodeHolder child : children )
            {
                child.execute( treeNodeId, req, ctx, treeContext, workerContext );
            }
        }
    }
}
