package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева, связанный с родителем по коду parentId.
 */
public interface Node<N>
{
    public int getId();

    /**
     * The id of the parent node; nodes are linked by this code, not by reference.
     */
    public int getParentId();

    public List<N> getChildren();

    public void setChildren( List<N> children );
}
