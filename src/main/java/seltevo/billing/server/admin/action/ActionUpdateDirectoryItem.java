/*
 * Saves an item of one of several admin directories chosen by mode, or moves items within a tree
 * directory. getTable maps the mode to a table name. Modes 0 and 1 are tree tables with flag, type
 * and parent up columns and also accept the move update; mode 4 goes through
 * ContractParameterGroupNameDao; mode 8 stores a gid with the title; other modes store only a
 * title. An id of "new" inserts, another id updates, and an unparsable id ends the request without
 * writing.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.common.Utils;

public class ActionUpdateDirectoryItem
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String id = getParameter("id");
        String title = getParameter("title");
        int edit = getIntParameter("edit", 0);
        
        if(id != null && title != null)
        {
            int mode = getIntParameter("mode", -1);
            String table = getTable(mode);
            
            // An unknown mode yields no table and is reported as a message rather than as an
            // illegal argument.
            if(table == null){                
                throw new BGMessageException("Table not found, mode=" + mode);           
            }                        
            
            if (mode != 0 && mode != 1)
            {                
                // Mode 4 has no "new" branch: the id is parsed directly and passed to the DAO
                // update.
                if (mode != 4) {   
                    
                    if ("new".equals(id))
                    {
                        insertItemSimple( table, title);
                    }
                    else
                    {
                        // A non-numeric id parses to -1 and the request ends without writing
                        // anything.
                        int ID = Utils.parseInt(id, -1);
                        
                        if(ID < 0)
                            return;
                        
                        if (mode == 8)
                        {
                            // gid defaults to 0 when absent, so the stored gid is overwritten
                            // rather than kept.
                            int gid = getIntParameter( "gid", 0 );
                            updateItemWithGid( table, title, gid, ID );
                        }
                        else
                        {
                            updateItemTitle( table, title, ID );
                        }
                    }
                }
                else
                {
                    ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName()
                        .setId( Utils.parseInt( id ) )
                        .setTitle( title );
                    
                    new ContractParameterGroupNameDao( con ).update( contractParameterGroupName );
                    
                }
            }
            else
            {
                String update = getParameter("update");
                // update=move takes the ids list and moves those items under the item named by id
                // instead of saving a title.
                if ("move".equals(update))
                {
                    move(getParameter("ids"), Utils.parseInt(id, -1), table);
                }
                else
                {                
                    int type = getIntParameter("type", 0);                                      
                
                    if ("new".equals(id))
                    {
                        // A new tree item needs its parent in uid; without one nothing is
                        // inserted.
                        int up = getIntParameter("uid", -1);
                        
                        if(up < 0)
                            return;
                        
                        insertItem(table, title, edit, type, up);
                    }
                    else
                    {
                        int ID = Utils.parseInt(id, -1);
                        
                        if(ID < 0)
                            return;
                        
                        updateItem(table, title, edit, type, ID);
                    }                
                }
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }        
    }
    
    /**
     * edit is stored in the flag column and up holds the parent id.
     */
    private void insertItem(String table, String title, int edit, int type, int up)
        throws Exception
    {
        String query = "INSERT INTO "+table+" (title, flag, type, up) VALUES (?, ?, ?, ?)";
        try ( PreparedStatement ps = con.prepareStatement(query))
        {
        ps.setString(1, title);
        ps.setInt(2, edit);
        ps.setInt(3, type);
        ps.setInt(4, up);
        ps.executeUpdate();
        }
    }
    
    private void updateItem(String table, String title, int edit, int type, int ID)
        throws Exception
    {
        String query = "UPDATE "+table+" SET title=?, flag=?, type=? WHERE id=?";
        try ( PreparedStatement ps = con.prepareStatement(query) )
        {
            ps.setString(1, title);
            ps.setInt(2, edit);
            ps.setInt(3, type);
            ps.setInt(4, ID);
            ps.executeUpdate();
        }
    }
    
    private void insertItemSimple(String table, String title)
        throws Exception
    {
        String query = "INSERT INTO " + table + " (title) VALUES (?)";
        try ( PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setString( 1, title );        
            ps.executeUpdate();
        }
    }
    
    private void updateItemWithGid(String table, String title, int gid, int ID)
        throws Exception
    {
        String query = "UPDATE "+table+" SET title=?, gid=? WHERE id=?";
        try ( PreparedStatement ps = con.prepareStatement(query) )
        {
            ps.setString(1, title);
            ps.setInt(2, gid);
            ps.setInt(3, ID);
            ps.executeUpdate();
        }
    }
    
    private void updateItemTitle(String table, String title, int ID)
        throws Exception
    {
        String query = "UPDATE "+table+" SET title=? WHERE id=?";
        try ( PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setString(1, title);
            ps.setInt(2, ID);
            ps.executeUpdate();
        }
    }
    
    /**
     * Moves each item in the comma-separated ids under the group id, skipping any ancestor of that
     * group. It reads the target's parent and type and stops unless type is 1, then follows up
     * links from that parent until no row is found, collecting each ancestor in parentIds.
     * Example: target 11 under 1, 1 under 0, no row 0: parentIds is {1, 0}, so ids "1,5,11" moves
     * only 5, since 1 is an ancestor and 11 is the target itself.
     */
    public void move(String ids, int id, String table)
    {
        List<Integer> idList = Utils.toIntegerList( ids );
        
        boolean notGroup = false;
        int parentId = 0;
        HashSet<Integer> parentIds = new HashSet<>();
        // в списке ids не должно быть parent ids для id
        // то есть перемещение из 1 в 11 не должно работать, если 1 родитель 11          
        
        // выполним проверку на вышеописанное
        String query = "SELECT up, type FROM "+table+" WHERE id=?";
        try
        {
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                // получение предка
                ps.setInt(1, id);
                try(ResultSet rs = ps.executeQuery())
                {
                    if(rs.next())
                    {
                        parentId = rs.getInt(1);
                        notGroup = rs.getInt(2) != 1;
                    }
                }
                
                // если это не группа, то не работаем
                if(notGroup)
                    return;
                
                // The same statement is rebound for each step, and the walk ends only when a
                // parent id has no row.
                while (true)
                {
                    parentIds.add( parentId );
                    ps.setInt( 1, parentId );
                    
                    // получение родителя
                    try(ResultSet rs = ps.executeQuery())
                    {
                        if(rs.next())
                            parentId = rs.getInt(1);
                        else break;
                    }
                }
            }
        }
        catch (SQLException e1)
        {
            // A read failure is printed and the move is abandoned before any update runs.
            e1.printStackTrace();
            return;
        }          
              
        // id!=? keeps the target from becoming its own parent, since the target itself is never in
        // parentIds.
        query = "UPDATE "+table+" SET up=? WHERE id!=? AND id=?";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, id );
            ps.setInt( 2, id );
            
            for (Integer i : idList)
            {
                if (!parentIds.contains( i ))
                {
                    ps.setInt( 3, i );
                    ps.executeUpdate();
                }
            }
        }
        catch (SQLException e)
        {
            // A failure ends the remaining updates; items already moved stay moved, and nothing is
            // rethrown to doAction.
            e.printStackTrace();
        }
    }
}
