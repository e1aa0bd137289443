/*
 * Builds the response the admin client needs to set up its main window: root attributes for time
 * zone, user and versions, the client-side parameters of every cached module and every registered
 * plugin, the client.gui. settings, the plugin id list, the main menu and the toolbar. doAction
 * writes these in a fixed order and then calls menuBar and toolBar, each of which parses its own
 * XML and imports the root into the response document. The menu comes from the user's role menu,
 * the default stored menu or a file. It is then extended with plugin menu items and with one
 * config item and one report item per installed module, and finally pruned by the user's menu
 * restrictions.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;
import seltevo.billing.server.admin.bgsecure.bean.RestrictionMap;
import seltevo.billing.server.util.FileUtils;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fusesource.hawtbuf.ByteArrayInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserMenuDao;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.common.ParameterMap;

/**
 * Чтение данных для главного меню и тулбара.
 */
public class ActionMenuAndToolBar
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // Time zone id is the server JVM's default zone, not one chosen per user.
        rootNode.setAttribute( "timeZone", TimeZone.getDefault().getID() );
        rootNode.setAttribute( "userId", String.valueOf( userId ) );

        // firmTitle and user are written together and only when a title is available; a null title
        // leaves both out.
        String firmTitle = FileUtils.getInstance().getTitle();
        if( firmTitle != null )
        {
            rootNode.setAttribute( "firmTitle", firmTitle );
            rootNode.setAttribute( "user", userName );
        }

        Element modules = createElement( rootNode, "moduleParams" );

        // One module element per cached module, built from that module's setup; only its client.*
        // entries reach the client, see createModuleParamNode.
        List<BGModule> modulesList = ModuleCache.getInstance().getModulesList();
        for( BGModule module : modulesList )
        {
            ModuleSetup moduleSetup = setup.getModuleSetup( module.getId() );

            createModuleParamNode( modules, moduleSetup.toParameterMap(), String.valueOf( module.getId() ) );
        }

        Element plugins = createElement( rootNode, "pluginParams" );

        // Plugins go through the same helper as modules; the parent name pluginParams makes it
        // emit plugin elements keyed by plugin id.
        Map<String, BGPluginServer> pluginsMap = BGPluginManagerServer.getManager().getPluginsMap();
        for( Map.Entry<String, BGPluginServer> entry : pluginsMap.entrySet() )
        {
            createModuleParamNode( plugins, entry.getValue().getSetup(), entry.getValue().getId() );
        }

        // параметры-пары для отображения на клиенте
        Element params = createElement( rootNode, "params" );

        // Every entry under the client.gui. prefix becomes a key/value param, with no further
        // filtering.
        ParameterMap paramMap = setup.sub( "client.gui." );
        for( Map.Entry<String, String> entry : paramMap.entrySet() )
        {
            Element param = createElement( params, "param" );

            param.setAttribute( "key", entry.getKey() );
            param.setAttribute( "value", entry.getValue() );
        }

        // передаем клиенту список подключенных плагинов
        Element pluginList = createElement( rootNode, "plugin_list" );
        // Reads the same plugin map again, this time writing only the ids.
        for( BGPluginBase plugin : BGPluginManagerServer.getManager().getPluginsMap().values() )
        {
            Element pluginEl = createElement( pluginList, "plugin" );
            pluginEl.setAttribute( "id", plugin.getId() );
        }

        // Both are called after the parameter blocks, so the menu and toolbar roots follow them in
        // the response; each catches its own errors, so a broken menu still lets the toolbar and
        // version attributes be added.
        menuBar();

        toolBar();

        // Both version attributes come from the kernel's version info: serverversion is the plain
        // version, clientversion the full version string.
        VersionInfo versionInfo = VersionInfo.getVersionInfo( "kernel" );
        String serverVersionNumber = versionInfo.getVersion();
        rootNode.setAttribute( "serverversion", serverVersionNumber );
        rootNode.setAttribute( "clientversion", versionInfo.getVersionString() );
    }

    /**
     * Adds one child per module or plugin under rootElem and copies into it only the entries whose
     * string form starts with client.; the child is named module when rootElem is moduleParams and
     * plugin otherwise.
     */
    private void createModuleParamNode( Element rootElem, ParameterMap parameterMap, String id )
    {
        Object entry[] = parameterMap.entrySet().toArray();

        Element elem = createElement( rootElem, rootElem
                .getNodeName().equals( "moduleParams" ) ? "module" : "plugin" );
        elem.setAttribute( "id", id );
        for( int i = 0; i < entry.length; i++ )
        {
            String param = entry[i].toString();
            if( param.startsWith( "client." ) )
            {
                Element paramModule = createElement( elem, "param" );
                // Splits the entry's string form at its first '=': for example client.x=5 gives
                // key client.x and value 5.
                paramModule.setAttribute( "key", param.substring( 0, param.indexOf( "=" ) ) );
                paramModule.setAttribute( "value",
                        param.substring( param.indexOf( "=" ) + 1, param.length() ) );
            }
        }
    }

    /**
     * Чтение меню.
     */
    private void menuBar()
    {
        // Any failure in this block is printed and the menu is left out of the response, while
        // doAction carries on.
        try
        {
            // получение списка запрещенных пунктов меню текущему пользователю
            MenuRestrictManager menuRestrictManager = new MenuRestrictManager( con );
            // Maps dotted menu paths to a hidden flag; used at the end to drop items this user may
            // not see.
            RestrictionMap menuAccessMap = menuRestrictManager.getMenuAccessListForUser( userId );

            int userMenuId = -1;
            String menuXml = null;

            // Only users with id above 1 get a stored menu; others keep userMenuId -1 and always
            // fall through to the menu file.
            if( userId > 1 )
            {
                // получение назначеного пользователю меню
                userMenuId = PermissionOfRoles.getRoleByUserId( userId ).map( Role::getMenuId ).orElse( -1 );
                
                UserMenuDao userMenuDao = new UserMenuDao( con );
                
                // When no stored menu is marked default, userMenuId stays -1 and the file is used.
                if( userMenuId == -1 )
                {
                    // назначеного меню нет - используем меню по умолчанию
                    Optional<MenuItem> optional = userMenuDao.list().stream().filter( MenuItem::isDefault ).findFirst();
                    
                    if( optional.isPresent() )
                    {
                        userMenuId = optional.get().getId();
                        menuXml = userMenuDao.getData( userMenuId );
                    }
                }
                else if( userMenuId > 0 )
                {
                    // назначеное пользователю меню - используем его
                    menuXml = userMenuDao.getData( userMenuId );
                }
            }           
            
            // Falls back to the file when no XML was found, it is blank, or no menu id was
            // resolved; a role menu id of 0 or below -1 also ends here, since menuXml stays null.
            if( menuXml == null || menuXml.isBlank() || userMenuId == -1 )
            {
                // не удалось получить меню из БД - читаем его из файла меню
                menuXml = Files.readString( Paths.get( "data", setup.get( "file.menu", "menu.xml" ) ), Charset.forName( "UTF-8" ) );                
            }            
            
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware( true );
            // меню может прийти из БД - внешние сущности не загружаем
            dFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
            
            Document doc = docBuilder.parse( new ByteArrayInputStream( menuXml.getBytes( StandardCharsets.UTF_8 ) ) );
            
            // Root of the menu; the restriction walk later climbs up to an element named menuBar,
            // so this root is expected to carry that name.
            final Element menuBar = doc.getDocumentElement();

            NodeList menulist = menuBar.getElementsByTagName("menu");

            // Index of all menu elements by id, nested ones included, so plugin items can be
            // attached to an existing menu or to one created once per id.
            Map<String, Element> idElementMenu = new HashMap<String, Element>();
            for( int i = 0; i < menulist.getLength(); i++ )
            {
                Element menu = (Element)menulist.item( i );
                String id = menu.getAttribute("id");
                if( id != null )
                {
                    idElementMenu.put( id, menu );
                }
            }

            // Counter for the numbered names of items placed in the menu with id plugin, shared
            // across all extensions: the first such item gets "1. Title", the next "2. Title".
            int i = 1;
            // Extensions registered against this class's canonical name; each contributes menu
            // elements with menuItem children, and their title attributes are resolved through the
            // owning plugin's resource strings.
            for( BGPlugInElement extension : BGPluginManagerServer.getManager().getExtensions(
                    ActionMenuAndToolBar.class.getCanonicalName(), false ) )
            {
                try
                {
                    Element extensionElement = extension.getElement();
                    BGPluginServer plugin = (BGPluginServer)extension.getPlugin();

                    NodeList menuList = extensionElement.getElementsByTagName( "menu" );
                    for( int index1 = 0; index1 < menuList.getLength(); index1++ )
                    {
                        Element menuElement = (Element)menuList.item( index1 );
                        String menuId = menuElement.getAttribute( "id" );
                        String menuTitle = plugin.getResourceString( menuElement.getAttribute( "title" ) );

                        NodeList menuItemList = menuElement.getElementsByTagName( "menuItem" );
                        for( int index2 = 0; index2 < menuItemList.getLength(); index2++ )
                        {
                            Element menuItemElement = (Element)menuItemList.item( index2 );
                            String menuItemClassName = menuItemElement.getAttribute( "className" );
                            String menuItemTitle = plugin.getResourceString( menuItemElement.getAttribute( "title" ) );

                            // A menu id not yet known is appended at the end of the bar with that
                            // menu's title and registered, so later items and extensions reuse it;
                            // a plugin menu with no menuItem children is never created.
                            if( !idElementMenu.containsKey( menuId ) )
                            {
                                Element menu = doc.createElement( "menu" );
                                menu.setAttribute( "id", menuId );
                                menu.setAttribute( "title", menuTitle );
                                menuBar.appendChild(menu);

                                idElementMenu.put( menuId, menu );
                            }

                            Element menuItem = doc.createElement( "menuItem" );
                            menuItem.setAttribute( "id", menuItemElement.getAttribute( "id" ) );
                            menuItem.setAttribute( "title", menuItemTitle );

                            // Only items in the plugin menu get a numbered name attribute.
                            if( "plugin".equals( menuId ) )
                            {
                                menuItem.setAttribute( "name", (i++) + ". " + menuItemTitle );
                            }

                            menuItem.setAttribute( "className", menuItemClassName );

                            idElementMenu.get( menuId ).appendChild( menuItem );
                        }
                    }
                }
                catch( Exception ex )
                {
                    // A failing extension is printed and skipped; items it already attached stay
                    // in the menu.
                    ex.printStackTrace();
                }
            }

            // подготовка списка модулей
            //noinspection SpellCheckingInspection
            NodeList modulesList = menuBar.getElementsByTagName("modules");
            // The first modules and reports elements act as placeholders: generated items are
            // inserted before them, keeping module order, and the placeholders are removed
            // afterwards; a missing placeholder skips that kind of item.
            Element modules = modulesList!= null && modulesList.getLength() > 0
             ? (Element)modulesList.item( 0 ) : null;

            //noinspection SpellCheckingInspection
            NodeList reportsList = menuBar.getElementsByTagName("reports");
            Element reports = reportsList != null && reportsList.getLength() > 0
             ? (Element)reportsList.item( 0 ) : null;

             // добавляем все услуги в "услуги" и в "отчеты"
            i = 1;
            for( BGModule bgModule : ModuleCache.getInstance().getModulesList() )
            {
                BGInstalledModule bgInstalledModule = bgModule.getInstalledModule();

                if(  bgInstalledModule != null )
                {

                    Element menuItem = doc.createElement("menuItem");

                    // id and mid both carry the module id.
                    menuItem.setAttribute("id", String.valueOf(bgModule.getId()));
                    menuItem.setAttribute("mid", String.valueOf(bgModule.getId()));
                    menuItem.setAttribute("title", bgModule.getTitle());
                    menuItem.setAttribute("name", (i++) + ". " + bgModule.getTitle());

                    String packageClient = bgInstalledModule.getPackageClient();
                    if (modules != null) {
                        // Config action class is the module's client package plus
                        // .ActionServiceConfig.
                        menuItem.setAttribute( "className", packageClient + ".ActionServiceConfig" );

                        modules.getParentNode().insertBefore( menuItem, modules );
                    }

                    if (reports != null) {
                        // A node can have only one parent, so the report entry is a deep clone;
                        // inserting the same element again would move it out of the modules
                        // position.
                        menuItem = (Element)menuItem.cloneNode( true );
                        menuItem.setAttribute( "className", packageClient + ".ActionServiceReport" );

                        reports.getParentNode().insertBefore( menuItem, reports );
                    }
                }
                else
                {
                    // Modules without an installed module are logged and skipped without taking a
                    // number.
                    getLogger().error( "bgModule.getInstalledModule() == null for bgModule = {} (#{})", bgModule.getTitle(), bgModule.getId() );
                }
            }

            // Placeholders are removed only after all items have been inserted before them.
            if( modules != null ) {
                modules.getParentNode().removeChild( modules );
            }

            if( reports != null )
            {
                reports.getParentNode().removeChild( reports );
            }

            // For each item the loop prepends ancestor ids one at a time and checks each partial
            // path: an item a in menu m inside menu top is checked as m.a, then top.m.a, and is
            // removed as soon as any path maps to true.
            NodeList menuItemList = menuBar.getElementsByTagName("menuItem");
            for (int m=0;m<menuItemList.getLength();m++)
            {
                // получаем очередной пункт меню
                Element menuItem = (Element)menuItemList.item(m);
                String itemId = menuItem.getAttribute("id");
                // проверяем корректность
                if (itemId!=null)
                {
                    // строим полный путь для проверки
                    Element menuElement = (Element)menuItem.getParentNode();
                    // проходим все элементы наверх
                    while (!"menuBar".equals(menuElement.getNodeName()))
                    {
                        // получаем id элемента
                        String id = menuElement.getAttribute("id");
                        // проверяем id на корректность
                        if (id!=null)
                        {
                            // добавляем к цепочке
                            itemId=id+"."+itemId;
                            Boolean hideItem = menuAccessMap.get(itemId);
                            if (hideItem!=null && hideItem)
                            {
                                // найден запрещенный пункт меню
                                // удаляем пункт меню		
                                menuItem.getParentNode().removeChild(menuItem);
                                // getElementsByTagName returns a live list, so removing the item
                                // shifts later ones down; stepping m back keeps the next item from
                                // being skipped.
                                m--;
                                break;
                            }
                        }
                        // The climb stops only at an element named menuBar.
                        menuElement = (Element)menuElement.getParentNode();
                    }
                }
            }

            // The menu was parsed into its own document, so it is deep-imported into the response
            // document before it can be appended.
            rootNode.appendChild( rootNode.getOwnerDocument().importNode( menuBar, true ) );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Чтение тулбара.
     * @throws SQLException
     */
    private void toolBar()
        throws SQLException
    {
        DocumentBuilder docBuilder = null;
        try
        {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware( true );

            docBuilder = dFactory.newDocumentBuilder();

            // Toolbar path comes from file.toolbar, default data/toolbar.xml, relative to the
            // working directory, and is parsed through its file URL; unlike the menu it is always
            // read from a file and is neither extended nor filtered.
            File fileBar = new File( setup.get( "file.toolbar", "data/toolbar.xml" ) );
            URL url = fileBar.toURI().toURL();

            Document doc = docBuilder.parse( url.toString() );
            Element toolBar = doc.getDocumentElement();

            rootNode.appendChild( rootNode.getOwnerDocument().importNode( toolBar, true ) );
        }
        catch (Exception ex)
        {
            // Failures are printed and the toolbar is left out of the response.
            ex.printStackTrace();
        }
    }
}
