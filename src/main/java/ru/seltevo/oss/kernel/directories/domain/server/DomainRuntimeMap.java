/*
 * Loads every id and parentId pair from the domain table into a parent-to-children map once, in
 * getInstance, and then answers descendant queries from that snapshot without reading the database
 * again.
 */
package ru.seltevo.oss.kernel.directories.domain.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Дерево доменов (родитель - дочерние), прочитанное из таблицы domain.
 */
public class DomainRuntimeMap
{
    private final Map<Integer, List<Integer>> childrenMap = new HashMap<>();

    private DomainRuntimeMap()
    {
    }

    public static DomainRuntimeMap getInstance( Connection con )
        throws SQLException
    {
        DomainRuntimeMap result = new DomainRuntimeMap();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parentId FROM domain" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // Column 2, the parentId, is the key and column 1, the id, is added to that
                // parent's list, so siblings build up under one key.
                result.childrenMap.computeIfAbsent( rs.getInt( 2 ), k -> new ArrayList<>() ).add( rs.getInt( 1 ) );
            }
        }
        return result;
    }

    /**
     * Заданные домены вместе со всеми их потомками.
     */
    public Set<Integer> getAllDescendantDomainIds( Set<Integer> domainIds )
    {
        // Breadth-first walk. When result.add returns false the id was already seen and is not
        // expanded again, so repeated ids or a cycle cannot loop. Example: {1:[2,3], 2:[4]} with
        // input {1} gives {1,2,3,4}. Input ids are always included, and an empty input gives an
        // empty set.
        Set<Integer> result = new HashSet<>();
        // ArrayDeque rejects null elements, so a null in domainIds throws NullPointerException
        // here.
        Deque<Integer> queue = new ArrayDeque<>( domainIds );
        while( !queue.isEmpty() )
        {
            Integer id = queue.poll();
            if( result.add( id ) )
            {
                queue.addAll( childrenMap.getOrDefault( id, List.of() ) );
            }
        }
        return result;
    }
}
