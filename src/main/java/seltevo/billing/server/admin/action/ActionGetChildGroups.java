/*
 * Returns the user groups that could be placed inside group gid: every group except gid itself and
 * its ancestors, with gid's current direct children marked selected. doAction collects the direct
 * children, walks the parent chain through getParents, then loadGroups filters the full group list
 * against both sets. Nothing is returned unless gid is positive.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class ActionGetChildGroups
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int gid = getIntParameter( "gid", -1 );
        if( gid > 0 )
        {
            // id включенных в gid групп
            Set<Integer> childs = getChildGroupIds( gid );

            // Рекурсивно получаем всех родителей gid
            Set<Integer> inadmChilds = new HashSet<Integer>();
            // gid is seeded into the excluded set so it never lists itself.
            inadmChilds.add( gid );

            inadmChilds = getParents( inadmChilds, gid );

            Element groups = createElement( rootNode, "groups" );

            loadGroups( groups, childs, inadmChilds );
        }
    }

    // Получение идентификаторов непосредственных дочерних групп для группы с заданным gid
    private Set<Integer> getChildGroupIds( int gid )
        throws Exception
    {
        Set<Integer> childs = new HashSet<Integer>();
        // Only one level is read, so grandchildren are not marked.
        String query = "SELECT gr_code FROM user_group_entry WHERE parent_gr_code=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, gid );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    childs.add( rs.getInt( 1 ) );
                }
            }
        }
        return childs;
    }

    // Добавление в ответ всех групп, кроме самой группы и её родителей, с отметкой дочерних
    private void loadGroups( Element groups, Set<Integer> childs, Set<Integer> inadmChilds )
        throws Exception
    {
        String query = "SELECT gr_code, gr_name FROM user_group";
        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                int code = rs.getInt( 1 );
                Integer icode = code;
                String title = rs.getString( 2 );
                // Excluded groups are skipped before the selected check, so they never appear even
                // if also listed as children.
                if( !inadmChilds.contains( icode ) )
                {
                    Element item = createElement( groups, "item" );
                    item.setAttribute( "id", String.valueOf( code ) );
                    item.setAttribute( "title", title );
                    if( childs.contains( icode ) )
                    {
                        item.setAttribute( "selected", "1" );
                    }
                }
            }
        }
    }

    /**
     * Adds the ancestors of gid to parents and returns the same set. The query takes one parent
     * per group; the walk stops at a parent of 0 or less or at one already in the set, which also
     * ends it on a cycle. Example: 5 under 3, 3 under 1, 1 under 0 gives {5, 3, 1}.
     */
    protected Set<Integer> getParents( Set<Integer> parents, int gid )
        throws SQLException
    {
        String query = "SELECT parent_gr_code FROM user_group_entry WHERE gr_code=? LIMIT 1";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, gid );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    int parent_code = rs.getInt( 1 );
                    if( parent_code > 0 )
                    {
                        Integer pcode = parent_code;
                        if( !parents.contains( pcode ) )
                        {
                            parents.add( pcode );
                            parents = getParents( parents, parent_code );
                        }
                    }
                }
            }
        }
        return parents;
    }
}
