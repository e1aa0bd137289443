/*
 * Manages roles in the role table, where child roles and permission kits are stored as id lists in
 * text columns. getFromRS builds a full Role: it resolves kits through a PermissionKitDao on the
 * same connection and loads child roles through loadChildren. loadChildren calls getFromRS again,
 * so a role's whole subtree is read recursively. roleItemList gives a lighter view with the menu
 * title from bgs_menu and, on request, child links between the items it returns; updateImpl writes
 * the id lists back.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;

public class RoleDao
    extends AbstractIdDao<Role>
{
    /**
     * Shares this DAO's connection and is used only to resolve the kit ids of each role row.
     */
    private PermissionKitDao permissionKitDao;

    public RoleDao( Connection con )
    {
        super( con, "role" );
        permissionKitDao = new PermissionKitDao( con );
    }

    @Override
    public List<Role> list( String filter, String orderBy, Object... params )
        throws SQLException
    {
        return super.list( null, null );
    }

    public List<RoleItem> roleItemList( boolean initChilds )
        throws SQLException
    {
        List<RoleItem> result = new ArrayList<>();

        // The LEFT JOIN keeps roles whose menu_id has no bgs_menu row; their menu title is then
        // null.
        String query = "SELECT r.id, r.title, m.title, childs FROM " + tableName + " AS r LEFT JOIN bgs_menu AS m ON m.id=r.menu_id";

        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( query ) )
            {
                // Child id lists are collected during reading and linked only after all rows are
                // read, so a role can name a child whose row comes later.
                Map<Integer, List<Integer>> roleChildIds = new HashMap<>();

                while( rs.next() )
                {
                    int roleId = rs.getInt( "r.id" );
                    RoleItem roleItem = new RoleItem( roleId, rs.getString( "r.title" ) );
                    roleItem.setMenuTitle( rs.getString( "m.title" ) );
                    result.add( roleItem );

                    if( initChilds )
                    {
                        roleChildIds.put( roleId, Utils.toIntegerList( rs.getString( "childs" ) ) );
                    }
                }

                if( initChilds )
                {
                    // For role 1 with childs "2,3", the RoleItem objects for roles 2 and 3 from
                    // this same list are added to role 1's children; ids with no matching role are
                    // ignored. A child is the same object as its top-level entry, not a copy.
                    for( RoleItem roleItem : result )
                    {
                        List<Integer> childIds = roleChildIds.get( roleItem.getId() );
                        if( !childIds.isEmpty() )
                        {
                            result.stream()
                                .filter( i -> childIds.contains( i.getId() ) )
                                .forEach( i -> roleItem.getChildren().add( i ) );
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected Role getFromRS( ResultSet rs )
            throws SQLException
    {
        // Each call can run one query for the kits and one for the children, and every child row
        // runs getFromRS again, so each role in the tree costs up to two queries.
        return new Role()
                   .setId( rs.getInt( "id" ) )
                   .setTitle( rs.getString( "title" ) )
                   .setMenuId( rs.getInt( "menu_id" ) )
                   .setPermissionKits( permissionKitDao.getByIds( Utils.toIntegerList( rs.getString("permission_kit_ids" ) ) ) )
                   .setChildren( loadChildren( Utils.toIntegerList( rs.getString( "childs" ) ) ) );
    }

    /**
     * Returns an empty list without a query when there are no ids; rows come back in database
     * order, and ids with no row are skipped.
     */
    private List<Role> loadChildren( List<Integer> childIds )
        throws SQLException
    {
        List<Role> childs = new ArrayList<>();
        if( childIds == null || childIds.isEmpty() )
        {
            return childs;
        }

        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + Utils.toString( childIds ) + ")";
        try( Statement statement = con.createStatement() )
        {
            try( ResultSet rs = statement.executeQuery( query ) )
            {
                while( rs.next() )
                {
                    childs.add( getFromRS( rs ) );
                }
            }
        }

        return childs;
    }

    @Override
    protected void updateImpl( Role role )
        throws SQLException
    {
        // The field order must match the bindings below.
        List<String> fields = Arrays.asList( "title", "menu_id", "childs", "permission_kit_ids" );
        try( PreparedStatement ps = prepareStatement( role, fields ) )
        {
            String permissionKitIds = "";
            // A role with no kits stores an empty string; otherwise the kit ids are comma-joined.
            if( Utils.notEmptyCollection( role.getPermissionKits() ) )
            {
                permissionKitIds = Utils.toString( Utils.toIdList( role.getPermissionKits() ), "," );
            }

            int index = 1;
            ps.setString( index++, role.getTitle() );
            ps.setInt( index++, role.getMenuId() );
            // Only the child ids are stored, joined with Utils.toString's default separator.
            ps.setString( index++, Utils.toString( Utils.toIdList( role.getChildren() ) ) );
            ps.setString( index++, permissionKitIds );

            // index is 5 here, one past the four fields, and is passed to the superclass's
            // executeUpdate.
            executeUpdate( role, index, ps );
        }
    }
}
