package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел тарифного дерева модуля. Узел решает в executeImpl, проходит ли через него запрос (1) или
 * нет (0); прошедший запрос обходит потомков узла. Потомки одного узла выполняются все по порядку,
 * взаимоисключение братьев узлы делают сами через наборы принятых узлов запроса.
 *
 * @param <R> запрос тарификации
 * @param <C> контекст тарификации модуля
 * @param <T> контекст обхода дерева
 * @param <W> контекст потока
 */
public abstract class TariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext, T extends TreeContext, W extends ThreadContext>
    extends BGLogger
{
    protected final int id;
    protected final ParameterMap config;

    public TariffTreeNode( int id, ParameterMap config )
    {
        this.id = id;
        this.config = config;
    }

    public int getId()
    {
        return id;
    }

    public int execute( final Long treeNodeId, final Long parentTreeNodeId, final R req, final TariffTreeNodeHolder holder, final C ctx,
                        final T treeContext, final W workerContext )
    {
        // Children run only when executeImpl returns more than 0. postExecute always runs, even
        // for a rejected node, and its value is the node's result.
        int result = executeImpl( treeNodeId, parentTreeNodeId, req, ctx, treeContext, workerContext );
        if( result > 0 )
        {
            executeChildren( treeNodeId, req, holder, ctx, treeContext, workerContext );
        }
        return postExecute( treeNodeId, parentTreeNodeId, req, holder, ctx, treeContext, workerContext, result );
    }

    /**
     * Return more than 0 to pass the request on to the children, 0 or less to stop here.
     */
    protected abstract int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C ctx, T treeContext, W workerContext );

    /**
     * Вызывается после обхода потомков; возвращает итог узла.
     */
    protected int postExecute( final Long treeNodeId, final Long parentTreeNodeId, final R req, final TariffTreeNodeHolder holder, final C ctx,
                               final T treeContext, final W workerContext, final int result )
    {
        return result;
    }

    protected void executeChildren( final Long treeNodeId, final R req, final TariffTreeNodeHolder holder, final C ctx, final T treeContext,
                                    final W workerContext )
    {
        // With a null holder no children run.
        if( holder != null )
        {
            holder.executeChildren( req, ctx, treeContext, workerContext );
        }
    }

    /**
     * Количество в базовых единицах: 1-3 - кило-, мега-, гига- (по 1024), 5 и 6 - минуты и часы в
     * секундах; 0 и 4 - без пересчёта, прочие - 0.
     */
    protected final long getServiceAmount( int type, long col )
    {
        // E.g. type 2, col 3 gives 3145728, and type 6, col 2 gives 7200. The multiplication is
        // done in long because col is long.
        switch( type )
        {
            case 0:
            case 4:
                return col;
            case 1:
                return col * 1024;
            case 2:
                return col * 1024 * 1024;
            case 3:
                return col * 1024 * 1024 * 1024;
            case 5:
                return col * 60;
            case 6:
                return col * 60 * 60;
            default:
                return 0;
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
