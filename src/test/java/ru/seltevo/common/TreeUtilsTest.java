/*
 * Tests building a tree from a flat list linked by parent ids, and searching within a subtree.
 * Item is a minimal Node whose children list stays null until TreeUtils sets it through
 * setChildren.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.common.model.Node;

public class TreeUtilsTest
{
    static class Item
        implements Node<Item>
    {
        /**
         * The id and parent id are fixed at construction. Only children changes, and only when the
         * tree builder fills it.
         */
        final int id;
        final int parentId;
        List<Item> children;

        Item( int id, int parentId )
        {
            this.id = id;
            this.parentId = parentId;
        }

        @Override
        public int getId()
        {
            return id;
        }

        @Override
        public int getParentId()
        {
            return parentId;
        }

        @Override
        public List<Item> getChildren()
        {
            return children;
        }

        @Override
        public void setChildren( List<Item> children )
        {
            this.children = children;
        }
    }

    @Test
    public void subtreeSearchFindsDescendantsOnly()
    {
        Item a = new Item( 1, 0 );
        Item b = new Item( 2, 1 );
        Item c = new Item( 3, 2 );
        Item d = new Item( 4, 0 );
        List<Item> list = List.of( a, b, c, d );

        // The synthetic root has id 0, so items 1 and 4, whose parent is 0, become its two direct
        // children. Item 2 hangs under 1, and 3 under 2.
        Item root = TreeUtils.tree( list, new Item( 0, -1 ) );
        assertEquals( 2, root.getChildren().size() );

        // перенос узла 1 под узел 3 создал бы цикл: 3 - потомок 1
        Item subtree = TreeUtils.tree( list, 1 );
        // The tree built from id 1 is rooted at item 1. Item 3, two levels down, is found as the
        // same instance, while item 4 lies outside the subtree and gives null.
        assertSame( c, TreeUtils.find( subtree, 3 ) );
        assertNull( TreeUtils.find( subtree, 4 ) );
    }
}
