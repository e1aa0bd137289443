/*
 * Tree node contract that exposes its children; a node counts as empty when its children list is
 * null or has no elements.
 */
package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева с дочерними узлами.
 */
public interface TreeNode<N>
{
    public List<N> getChildren();

    public default boolean isEmpty()
    {
        return getChildren() == null || getChildren().isEmpty();
    }
}
