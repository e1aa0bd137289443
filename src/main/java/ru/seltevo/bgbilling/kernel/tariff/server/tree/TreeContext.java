/*
 * Holds the module tariff tree for one traversal; the tree is fixed in the constructor and only
 * read back afterwards.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Контекст одного обхода тарифного дерева модуля.
 */
public class TreeContext
{
    private final TariffModuleTree tree;

    public TreeContext( TariffModuleTree tree )
    {
        this.tree = tree;
    }

    public TariffModuleTree getTree()
    {
        return tree;
    }
}
