/*
 * Narrows TariffTreeNode for nodes that need only the request and the module context. The full
 * executeImpl is sealed and forwards to a three-argument version that drops the parent id, the
 * tree context and the thread context.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел тарифного дерева, которому нужны только запрос и контекст тарификации.
 */
public abstract class DefaultTariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext>
    extends TariffTreeNode<R, C, TreeContext, ThreadContext>
{
    public DefaultTariffTreeNode( int id, ParameterMap config )
    {
        super( id, config );
    }

    /**
     * This method is final so subclasses cannot bypass the narrowing. Its return value still
     * decides whether children run.
     */
    @Override
    protected final int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C ctx, TreeContext treeContext, ThreadContext workerContext )
    {
        return executeImpl( treeNodeId, req, ctx );
    }

    protected abstract int executeImpl( Long treeNodeId, R req, C ctx );
}
