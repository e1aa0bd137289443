/*
 * Stores per-user and per-group flags that hide menu entries, in the user_menu and bgs_group_menu
 * tables, over a connection the caller supplies. It also builds the full list of menu entries that
 * such flags can refer to. That list comes first from the menu XML file named in setup, then from
 * the loaded modules, then from menu contributions of plugin extensions. Each entry pairs a dotted
 * id path with a title path joined by " => ". SQL and parsing errors are printed and swallowed:
 * readers return whatever they collected, and writers do nothing.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import seltevo.billing.server.admin.action.ActionMenuAndToolBar;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Manages users menu restrictions
 */
public class MenuRestrictManager
{
    /**
     * Used by every query here and never closed by this class.
     */
    private Connection con;

    public MenuRestrictManager(Connection con ) {
        this.con = con;
    }

    /**
     * Returns user menu restrictions
     * @param uid
     */
    public Map<String,Boolean> getUserMenuRestrictions( int uid ) {
        // Maps each menu_id to its hidden flag. When several rows share a menu_id, the row read
        // last wins, and with no ORDER BY that order is up to the database. An SQL error leaves
        // the map empty or partly filled.
        Map<String,Boolean> result = new HashMap<>();
        String query = "SELECT menu_id, hidden FROM user_menu WHERE uid=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, uid);
            try ( ResultSet rs = ps.executeQuery() ) {
                while (rs.next()) {
                    String key = rs.getString(1);

                    // if key already in result, then just change value
                    if ( result.containsKey(key) ) {
                        result.remove(key);
                    }

                    result.put( key, rs.getBoolean(2));
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Works like getUserMenuRestrictions, but for a group's rows in bgs_group_menu, matched by
     * gid.
     */
    public Map<String,Boolean> getGroupMenuRestrictions( int groupId ) {
        Map<String,Boolean> result = new HashMap<>();
        String query = "SELECT menu_id, hidden FROM bgs_group_menu WHERE gid=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, groupId);
            try ( ResultSet rs = ps.executeQuery() ) {
                while (rs.next()) {
                    String key = rs.getString(1);

                    // if key already in result, then just change value
                    if ( result.containsKey(key) ) {
                        result.remove(key);
                    }

                    result.put( key, rs.getBoolean(2));
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Sets menu restriction for group
     * @param gid
     * @param menu
     * @param hide
     */
    public void addGroupMenuRestriction( int gid, String menu, boolean hide) {

        // The insert has no column list, so the values must follow the table's column order: group
        // id, menu id, hidden flag. It does not check for an existing row; if the table accepts a
        // repeat, getGroupMenuRestrictions keeps whichever row it reads last.
        String query = "INSERT INTO bgs_group_menu VALUES ( ?, ?, ? )";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, gid);
            ps.setString(2, menu);
            ps.setBoolean(3, hide);

            ps.executeUpdate();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Delete menu restriction for group
     * @param gid
     * @param menu
     */
    public void deleteGroupMenuRestriction( int gid, String menu) {
        // Removes every row for this group and menu, including repeats, whatever their hidden
        // flag.
        String query = "DELETE FROM bgs_group_menu WHERE gid=? AND menu_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, gid);
            ps.setString(2, menu);
            ps.executeUpdate();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sets menu restriction for user
     * @param uid
     * @param menu
     * @param hide
     */
    public void addUserMenuRestriction( int uid, String menu, boolean hide) {

        // Works like addGroupMenuRestriction, with user_menu columns ordered as user id, menu id,
        // hidden flag.
        String query = "INSERT INTO user_menu VALUES ( ?, ?, ? )";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, uid);
            ps.setString(2, menu);
            ps.setBoolean(3, hide);

            ps.executeUpdate();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Delete menu restriction for user
     * @param uid
     * @param menu
     */
    public void deleteUserMenuRestriction( int uid, String menu) {
        String query = "DELETE FROM user_menu WHERE uid=? AND menu_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, uid);
            ps.setString(2, menu);
            ps.executeUpdate();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the same user_menu rows as getUserMenuRestrictions but fills a RestrictionMap, so
     * duplicate rows are handled by that map's put.
     */
    public RestrictionMap getMenuAccessListForUser( int userID )    {
        RestrictionMap result = new RestrictionMap();
        String query = "SELECT menu_id, hidden FROM user_menu WHERE uid=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {

            ps.setInt(1, userID);

            try ( ResultSet rs=ps.executeQuery() ) {
                while (rs.next())  {
                    result.put( rs.getString(1), rs.getBoolean(2) );
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the entry list in a fixed order: menus and items from the file, with module entries
     * inside the modules menu, then plugin items. The menuMap filled by the file pass holds each
     * menu id with its title path. addPluginMenu reads it as a title fallback, so the file pass
     * must run first. Any exception, such as a missing file or bad XML, is printed and the list
     * built so far is returned.
     */
    public List<String[]> menuBarList() 	{
        List<String[]> idTitles = new ArrayList<String[]>();
        try {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory
                    .newInstance();
            dFactory.setNamespaceAware( true );
            // no external entities in the menu file
            dFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
            File fileMenu = new File( Setup.getSetup().get( KernelSetupKeys.FILE_MENU ) );
            URL url = fileMenu.toURI().toURL();
            // The file path is turned into a file URL so that the parser can load it by system id.
            Document doc = docBuilder.parse( url.toString() );

            Element menuBar = doc.getDocumentElement();

            Map<String,String> menuMap = new HashMap<String,String>();
            buildMenuBarList( menuBar, null, null, idTitles, menuMap );

            addPluginMenu( idTitles, menuMap );

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return idTitles;
    }

    /**
     * Visits only direct children, skipping non-elements and elements without an id. A menu
     * element extends the id and title paths and recurses. A menuItem adds one entry. Any other
     * element is passed over along with everything inside it. At the top call id and title are
     * null, so a top-level menu's paths are just its own id and title.
     */
    private void buildMenuBarList( Element menuElement, String id, String title, List<String[]> idTitles, Map<String,String> menuMap ) {
        NodeList nodeList = menuElement.getChildNodes();
        int len = nodeList.getLength();
        for( int index=0; index<len; index++ ) {
            Node node = nodeList.item(index);
            if( node == null ) {
                continue;
            }
            if( node.getNodeType() == Node.ELEMENT_NODE ) {
                Element element = (Element)node;
                String attrId = element.getAttribute( "id" );
                if( attrId.length() == 0 ) {
                    continue;
                }
                String attrTitle = element.getAttribute( "title" );
                if( "menu".equals( element.getNodeName() ) ) {
                    // For example, a menu b titled B under a menu a titled A gets id a.b and title
                    // A => B. Its item c titled C becomes a.b.c with title A => B => C.
                    String menuId = ( id == null ? "" : id+"." ) + attrId;
                    String menuTitle = ( title == null ? "" : title + " => " ) + attrTitle;
                    menuMap.put( menuId, menuTitle );
                    buildMenuBarList( element, menuId, menuTitle, idTitles, menuMap );
                }
                else if( "menuItem".equals( element.getNodeName() ) ) {
                    String[] idTitle = new String[2];
                    idTitle[0] = id+"."+attrId;
                    idTitle[1] = title+" => "+attrTitle;
                    idTitles.add( idTitle );
                }
            }
        }
        // Only the menu whose full id path is exactly modules gets module entries, added after its
        // XML items. A modules menu nested elsewhere has a longer path and gets none.
        if( "modules".equals( id ) ) {
            addModules( id, title, idTitles );
        }
    }

    /**
     * Adds one entry per module in the cache, in the cache's list order, with id modules.<module
     * id> and title <menu title> => <module title>.
     */
    private void addModules( String id, String title, List<String[]> idTitles ) {
        for( BGModule bgModule : ModuleCache.getInstance().getModulesList() ) {
            String[] idTitle = new String[2];
            idTitle[0] = id+"."+bgModule.getId();
            idTitle[1] = title+" => "+bgModule.getTitle();
            idTitles.add( idTitle );
        }
    }

    /**
     * Each extension registered under ActionMenuAndToolBar's canonical name is handled in its own
     * try, so a failing plugin only loses its own entries. For every menu element at any depth in
     * the extension, each menuItem at any depth inside it is listed under that menu's id attribute
     * as given. Unlike the file pass, parent ids are not joined in.
     */
    private void addPluginMenu( List<String[]> idTitles, Map<String,String> menuMap ) {
        Map<String,String[]> idElementMenu = new HashMap<String,String[]>();
        for( BGPlugInElement extension : BGPluginManagerServer.getManager().getExtensions( ActionMenuAndToolBar.class.getCanonicalName(), false ) ) {
            try {
                Element extensionElement = extension.getElement();
                BGPluginServer plugin = (BGPluginServer)extension.getPlugin();
                addPluginMenuItem( extensionElement, idTitles, menuMap );
                NodeList menuList = extensionElement.getElementsByTagName( "menu" );
                for( int index1=0; index1<menuList.getLength(); index1++ ) {
                    Element pluginMenuElement = (Element)menuList.item( index1 );
                    String menuId = pluginMenuElement.getAttribute( "id" );
                    // Titles are resolved through the plugin's resource strings. When the resolved
                    // title is empty, the title path recorded for the file menu with the same id
                    // is used instead.
                    String menuTitle = plugin.getResourceString( pluginMenuElement.getAttribute( "title" ) );
                    if( menuTitle.length() == 0 ) {
                        menuTitle = menuMap.get( menuId );
                    }
                    NodeList menuItemList = pluginMenuElement.getElementsByTagName( "menuItem" );
                    for( int index2=0; index2<menuItemList.getLength(); index2++ ) {
                        Element menuItemElement = (Element)menuItemList.item( index2 );
                        String menuItemTitle = plugin.getResourceString( menuItemElement.getAttribute( "title" ) );
                        // Only the first item seen for each full item id is listed; later items with
                        // the same full id, even from other plugins, are skipped.
                        String itemId = menuId + "." + menuItemElement.getAttribute( "id" );
                        // The check looks only at plugin items already listed here, not at entries
                        // added from the menu file.
                        if( !idElementMenu.containsKey( itemId ) ) {
                            String[] idTitle = new String[2];
                            idTitle[0] = itemId;
                            idTitle[1] = menuTitle + " => " + menuItemTitle;
                            idTitles.add( idTitle );
                            idElementMenu.put( itemId, idTitle );
                        }
                    }
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    private void addPluginMenuItem( Element menuElement, List<String[]> idTitles, Map<String,String> menuMap ) {
        NodeList nodeList = menuElement.getChildNodes();
        int len = nodeList.getLength();
        for( int index=0; index<len; index++ ) {
            Node node = nodeList.item(index);
            if( node == null ) {
                continue;
            }
            if( node.getNodeType() == Node.ELEMENT_NODE ) {
                Element element = (Element)node;
                String attrId = element.getAttribute( "id" );
                if( attrId.length() != 0 ) {
                    continue;
                }
            }
        }
    }

}
