/*
 * Returns one directory chosen by the mode parameter, with getTable mapping mode to a table name.
 * Modes 0, 1 and 10 give a tree built by recursive addChilds from parent 0. Mode 9 lists only type
 * 0 items. Mode 8 with a table parameter lists quarters as data rows. Any other mode gives a flat
 * list without id 0.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 *
 * Возвращает команду listDirectory
 *
 *
 */
public class ActionListDirectory extends ActionDirectoryBase
{
    /**
     * Set at the start of doAction and read by addChilds to decide on the payback filter, so it
     * must be assigned before addChilds runs.
     */
    int mode;
    /**
     * Возвращает запрошенный справочник. В зависимости от типа справочника формируется запрос к БД.
     *
     *
     */
    @Override
	public void doAction() throws Exception
    {
        Element directory = createElement(rootNode, "directory");

        mode = getIntParameter("mode", -1);

        String table = getTable( mode );

        // For a mode getTable does not map, the empty directory element is already attached and is
        // returned as is.
        if( table == null )
        {
            return;
        }

        if( mode == 0 || mode == 1 || mode == 10 )
        {
            addChilds( 0, directory, table );
        }
        else if( mode == 9 )
        {
            loadType0Items(directory, table);
        }
        else if (mode == 8 && getParameter("table") != null) {
            Element data = createElement(directory, "data");
            // The group columns are added only when setup has a non-blank "ufanet" value and the
            // register_group table exists.
            if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con ,"register_group")) {
                loadQuartersWithGroups(data, table);
            } else {
                loadQuarters(data, table);
            }
        } else {
            loadAllItems(directory, table);
        }
    }

    private void loadType0Items(Element directory, String table) throws Exception {
        String query = "SELECT id, title FROM " + table + " WHERE type=0 ORDER BY title";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()){
            while(rs.next()){
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
        }
    }

    private void loadQuartersWithGroups(Element data, String table) throws Exception {
        // The LEFT JOIN keeps quarters that have no group. Quarter id 0 is excluded here, while
        // loadQuarters includes it.
        String query = "SELECT quarter.id, quarter.title, quarter.gid, gr.title as group_title FROM " + table
                            + " as quarter LEFT JOIN register_group as gr ON quarter.gid=gr.id WHERE quarter.id!=0 ORDER BY title";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()){
            while(rs.next()){
                Element item = createElement(data, "row");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                // getInt returns 0 for a NULL gid, so a quarter without a group gets gid "0".
                item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                item.setAttribute("group_title", rs.getString(4));
            }
        }
    }

    private void loadQuarters(Element data, String table) throws Exception {
        String query = "SELECT id, title FROM " + table + " ORDER BY title";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()){
            while(rs.next()){
                Element item = createElement(data, "row");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
        }
    }

    private void loadAllItems(Element directory, String table) throws Exception {
        // Id 0 is excluded from the flat list, as in loadType0Items.
        String query = "SELECT id, title FROM " + table + " WHERE id!=0 ORDER BY title";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()){
            while(rs.next()){
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
        }
    }

    /**
     * Находит все дочерние узлы для выбранного
     * @param up парент ID
     * @param mainNode нод к которому добавляем дочерние элементы
     * @throws SQLException
     */
    void addChilds( int up, Element mainNode, String table ) throws SQLException
    {
        // In mode 0, the payback=0 filter is applied at every level of the tree, not just the top.
        try( PreparedStatement ps =
            con.prepareStatement(
                "SELECT id, title, flag, type FROM "+table+" WHERE up=? "+(mode == 0 ? "AND payback=0" : "")+" ORDER BY title" ) )
        {
            ps.setInt( 1, up );

            try( ResultSet rs = ps.executeQuery() )
            {
                while(rs.next()){
                    Element item = createElement( mainNode, "item" );
                    item.setAttribute( "id", rs.getString(1) );
                    item.setAttribute( "title", rs.getString(2) );
                    item.setAttribute( "edit", rs.getString(3) );
                    item.setAttribute( "type", rs.getString(4) );
                    // An item with a nonzero type is treated as a branch, and its children are
                    // loaded under it with its id as parent. This runs depth-first while the
                    // parent's result set is still open. Items of type 0 are leaves.
                    if(rs.getInt(4)!=0 ) addChilds( rs.getInt(1), item, table );
                }
            }
        }
    }
}
