/*
 * Holds the root of one loaded tree together with its tree id, module id and module name. execute
 * is the entry point: it resets the request's accepted set, then starts the recursive walk at the
 * root with a fresh TreeContext bound to this tree.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.common.worker.ThreadContext;

/**
 * Загруженное тарифное дерево модуля (с узлами родительских деревьев).
 */
public class TariffModuleTree
{
    private final TariffTreeNodeHolder root;
    private final int treeId;
    private final int moduleId;
    private final String module;

    public TariffModuleTree( TariffTreeNodeHolder root, int treeId, int moduleId, String module )
    {
        this.root = root;
        this.treeId = treeId;
        this.moduleId = moduleId;
        this.module = module;
    }

    public TariffTreeNodeHolder getRoot()
    {
        return root;
    }

    public int getTreeId()
    {
        return treeId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public String getModule()
    {
        return module;
    }

    /**
     * Прогоняет запрос через дерево от корня.
     */
    public int execute( AbstractTariffRequest<?> req, TariffContext ctx, ThreadContext workerContext )
    {
        // Clearing first keeps nodes accepted in an earlier pass of the same request from carrying
        // over into this one.
        req.acceptedSetClear();
        // 0L is passed as the parent id of the root.
        return root.execute( 0L, req, ctx, new TreeContext( this ), workerContext );
    }
}
