package ru.seltevo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.model.Node;

/**
 * Сборка дерева из плоского списка узлов, связанных кодом родителя.
 */
public class TreeUtils
{
    /**
     * Навешивает на {@code root} узлы списка по коду родителя (рекурсивно) и возвращает {@code root}.
     */
    public static <N extends Node<?>> N tree( List<? extends N> list, N root )
    {
        final Map<Integer, List<Node<?>>> byParent = new HashMap<>();
        for( N node : list )
        {
            // A node that names itself as parent is left out of the child lists, so it cannot
            // become its own child.
            if( node.getId() != node.getParentId() )
            {
                // Children keep their list order within each parent.
                byParent.computeIfAbsent( node.getParentId(), k -> new ArrayList<>() ).add( node );
            }
        }
        final Set<Integer> visited = new HashSet<>();
        // The root is marked first, so a list node with the same id is never attached under it.
        visited.add( root.getId() );
        attach( root, byParent, visited );
        return root;
    }

    /**
     * Узел списка с кодом {@code id} с навешенным поддеревом; null, если такого узла нет.
     */
    public static <N extends Node<?>> N tree( List<? extends N> list, int id )
    {
        for( N node : list )
        {
            if( node.getId() == id )
            {
                // The first node with this id becomes the root.
                return tree( list, node );
            }
        }
        return null;
    }

    /**
     * Узел с кодом {@code id} в поддереве {@code node} (включая сам узел); null, если его нет.
     */
    @SuppressWarnings("unchecked")
    public static <N extends Node<?>> N find( N node, int id )
    {
        if( node == null )
        {
            return null;
        }
        if( node.getId() == id )
        {
            return node;
        }
        // null children count as no children.
        if( node.getChildren() != null )
        {
            for( Object child : node.getChildren() )
            {
                N result = find( (N)child, id );
                if( result != null )
                {
                    return result;
                }
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void attach( Node node, Map<Integer, List<Node<?>>> byParent, Set<Integer> visited )
    {
        final List<Node<?>> children = new ArrayList<>();
        for( Node<?> child : byParent.getOrDefault( node.getId(), new ArrayList<>() ) )
        {
            // Each id attaches once. A repeated id or a cycle back to an ancestor is skipped, so
            // the recursion ends.
            if( visited.add( child.getId() ) )
            {
                children.add( child );
            }
        }
        // Every reached node gets a new list, an empty one for leaves.
        node.setChildren( (List)children );
        for( Node<?> child : children )
        {
            // Recursion depth equals tree depth.
            attach( child, byParent, visited );
        }
    }
}
