/*
 * Contract for tariff tree nodes: TariffModuleTree creates them by type, initializes each from an
 * item's data, depth and id, has the root attach its children from a map keyed by parent id, and
 * sends requests to the root.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.HashMap;
import java.util.Vector;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;

public interface TariffTreeNode
{
    public void init(String data, int deep, int id);

    public int getId();

    public void loadChilds(TariffTreeNode parent, HashMap<Integer, Vector<TariffTreeNode>> childsByParents);

    public Vector<TariffTreeNode> getChilds();

    public void processRequest(TariffRequest tdr);
}
