/*
 * Stores permission kits in the permission_kit table, where labels, domains, actions, action
 * groups, pids and contract objects are kept as delimited text. getFromRS parses these columns
 * into a PermissionKit and loads action groups through BGSActionGroupDao; updateImpl writes them
 * back in a fixed column order. getPermissionKitItems builds a lighter summary for each kit: the
 * action and action-group counts come from the stored text, and the role count is the number of
 * roles whose permission_kit_ids column lists the kit. RoleDao calls getByIds to resolve a role's
 * kits.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class PermissionKitDao
    extends AbstractIdDao<PermissionKit>
{
    public PermissionKitDao( Connection con )
    {
        super( con, "permission_kit" );
    }

    /**
     * Passes no filter and no ordering to the superclass list.
     */
    public List<PermissionKit> getList()
        throws SQLException
    {
        return list( null, null );
    }

    /**
     * Reads only id and title pairs, sorted by title, and parses none of the list columns.
     */
    public List<IdTitle> getKitItems()
        throws SQLException
    {
        List<IdTitle> items = new ArrayList<>();

        String query = "SELECT id, title FROM " + tableName + " ORDER BY title";

        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( query ) )
            {
                while( rs.next() )
                {
                    items.add( new IdTitle( rs.getInt( "id" ), rs.getString( "title" ) ) );
                }
            }
        }

        return items;
    }

    /**
     * A null or empty id list returns an empty list without a query, so an empty IN () clause is
     * never built. Utils.toString joins the ids into the IN list. Rows come back in database
     * order, not in the order of ids, and ids with no row are skipped.
     */
    public List<PermissionKit> getByIds( List<Integer> ids )
        throws SQLException
    {
        List<PermissionKit> result = new ArrayList<>();
        if( ids == null || ids.isEmpty() )
        {
            return result;
        }

        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + Utils.toString( ids ) + ")";
        try( Statement statement = con.createStatement() )
        {
            try( ResultSet rs = statement.executeQuery( query ) )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }

        return result;
    }

    /**
     * The kits are read first, so each role row can then be matched against the full list.
     */
    public List<PermissionKitItem> getPermissionKitItems()
        throws SQLException
    {
        List<PermissionKitItem> items = new ArrayList<>();

        String queryKit = "SELECT id, title, description, bgs_action_ids, bgs_group_action_ids FROM " + tableName;
        String queryRole = "SELECT permission_kit_ids FROM role";

        try( Statement statement = con.createStatement() )
        {
            try( ResultSet rs1 = statement.executeQuery( queryKit ) )
            {
                while( rs1.next() )
                {
                    items.add( new PermissionKitItem()
                                   .setId( rs1.getInt( "id" ) )
                                   .setTitle( rs1.getString( "title" ) )
                                   .setActionCount( Utils.toList( rs1.getString( "bgs_action_ids" ) ).size() )
                                   .setActionGroupCount( Utils.toList( rs1.getString( "bgs_group_action_ids" ) ).size() )
                                   .setDescription( rs1.getString( "description" ) ) );
                }
            }
            // The same Statement is reused; the kit result set is already closed by its try block
            // when the role query runs.
            try( ResultSet rs2 = statement.executeQuery( queryRole ) )
            {
                while( rs2.next() )
                {
                    // Each role adds one to the role count of every kit whose id appears in its
                    // list. With roles listing "1,2" and "2", kit 1 ends with 1 and kit 2 with 2.
                    // A kit id repeated within one role's list still counts once for that role,
                    // because contains is used.
                    List<Integer> kitIds = Utils.toIntegerList( rs2.getString( 1 ) );
                    items.forEach( a -> a.setRoleCount( a.getRoleCount() + ( kitIds.contains( a.getId() ) ? 1 : 0 ) ) );
                }
            }
        }
        return items;
    }

    @Override
    protected PermissionKit getFromRS( ResultSet rs )
        throws SQLException
    {
        // A new BGSActionGroupDao on this DAO's connection is created for every row; action groups
        // are looked up by the raw bgs_group_action_ids text.
        final BGSActionGroupDao bgsActionGroupDao = new BGSActionGroupDao( con );

        PermissionKit permissionKit = new PermissionKit();
        permissionKit.setId( rs.getInt( "id" ) );
        permissionKit.setTitle( rs.getString( "title" ) );
        permissionKit.setContractLabels( Utils.toIntegerList( rs.getString( "contract_labels" ) ) );
        permissionKit.setDomenIds( Utils.toIntegerList( rs.getString( "domens" ) ) );
        permissionKit.setActions( getBGSActions( rs.getString( "bgs_action_ids" ) ) );
        permissionKit.setActionGroups( bgsActionGroupDao.getByIds( rs.getString( "bgs_group_action_ids" ) ) );
        permissionKit.setContractObjects( Utils.toList( rs.getString( "contract_objects" ) ) );
        permissionKit.setDescription( rs.getString( "description" ) );

        // Entries of pids made only of digits get a "C" suffix, so "15" becomes "15C", while "15C"
        // and "x15" stay unchanged.
        Pattern pattern = Pattern.compile( "^\\d+$" );
        List<String> pids = Utils.toList( rs.getString( "pids" ) );
        for( int index = 0; index < pids.size(); index++ )
        {
            if( pattern.matcher( pids.get( index ) ).matches() )
            {
                pids.set( index, pids.get( index ).concat( "C" ) );
            }
        }
        permissionKit.setPids( pids );
        return permissionKit;
    }

    /**
     * Parses comma-separated "mid_actionID" text; "3_12,5_7" gives two actions with mids "3" and
     * "5" and action ids "12" and "7". A blank string yields an empty list. An entry without "_"
     * makes mas[1] throw ArrayIndexOutOfBoundsException, and anything after a second "_" is
     * dropped.
     */
    private List<BGSAction> getBGSActions( String actions )
    {
        List<BGSAction> actionList = new ArrayList<>(  );
        if( Utils.isBlankString( actions ) )
        {
            return actionList;
        }
        for( String action : Utils.toList( actions, "," ) )
        {
            String[] mas = action.split( "_" );

            BGSAction bgsAction = new BGSAction();
            bgsAction.mid = mas[0];
            bgsAction.actionID = mas[1].replaceAll( ",", "" );

            actionList.add( bgsAction );
        }
        return actionList;
    }

    @Override
    protected void updateImpl( PermissionKit permissionKit )
        throws SQLException
    {
        // The field names follow the same order as the values bound below; changing one list
        // without the other puts values into the wrong columns.
        List<String> fields = Arrays.asList( "title", "contract_labels", "domens",
                                             "bgs_action_ids", "bgs_group_action_ids", "pids", "contract_objects",
                                             "description" );

        try( PreparedStatement ps = prepareStatement( permissionKit, fields ) )
        {
            int index = 1;
            ps.setString( index++, permissionKit.getTitle() );
            ps.setString( index++, Utils.toString( permissionKit.getContractLabels(), "," ) );
            ps.setString( index++, Utils.toString( permissionKit.getDomenIds(), "," ) );
            ps.setString( index++, bgsActionsToString( permissionKit.getActions() ) );
            // A null action-group list is stored as an empty string; otherwise only the group ids
            // are saved, comma-joined, and getFromRS later resolves them back into groups.
            ps.setString( index++, permissionKit.getActionGroups() == null ? "" :
                Utils.toString( Utils.toIdList( permissionKit.getActionGroups() ), "," ) );
            ps.setString( index++, Utils.toString( permissionKit.getPids() ) );
            ps.setString( index++, Utils.toString( permissionKit.getContractObjects() ) );
            // A blank description is stored as an empty string.
            ps.setString( index++, Utils.maskBlank( permissionKit.getDescription(), "" ) );
            // index is now 9, one past the eight fields, and is handed to the superclass's
            // executeUpdate.
            executeUpdate( permissionKit, index, ps );
        }
    }

    /**
     * Reverse of getBGSActions: writes each action as mid_actionID, with commas between entries
     * and none at the end. Actions (3,12) and (5,7) give "3_12,5_7"; an empty collection gives "".
     */
    private String bgsActionsToString( List<BGSAction> actionList )
    {
        if( Utils.isEmptyCollection( actionList ) )
        {
            return "";
        }

        StringBuilder actions = new StringBuilder();

        BGSAction action;
        for( int i = 0; i < actionList.size(); i++ )
        {
            action = actionList.get( i );

            actions.append( action.mid ).append( "_" ).append( action.actionID );

            if( i != actionList.size() - 1 )
            {
                actions.append( "," );
            }
        }
        return actions.toString();
    }
}
