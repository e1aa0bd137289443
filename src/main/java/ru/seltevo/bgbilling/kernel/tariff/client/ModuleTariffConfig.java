/*
 * Parses an XML DOM that describes a tariff tree and answers questions about it for the client
 * tree. The constructor fills three lookups from the document: node types with their element and
 * class name from /data/tree, the root type from /data/tree/@root, and directories from
 * /data/directory. Later calls use these to create tree nodes by reflection, build the root node,
 * list which child types a node may hold, build the nested "Добавить" group of addable types, and
 * create menu items and directory objects. Reflection failures are printed or shown in an error
 * dialog and leave null in the result.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.TariffDirectory;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.util.StringCache;

/**
 * Конфигурация дерева тарифа
 */
public class ModuleTariffConfig
{
    /**
     * Тип корневой ноды дерева
     */
    private String rootType;

    /**
     * Коллекция по ключу [type] описаний нод дерева
     * */
    private Map<String, Element> typesElements = new LinkedHashMap<String, Element>();

    /**
     * Коллекция по ключу [type] имён классов нод дерева
     * */
    private Map<String, String> typesClasses = new HashMap<String, String>();

    /**
     * Коллекция по ключу [name] справочников
     * */
    private Map<String, Dir> directories = new HashMap<String, Dir>();

    /**
     * Shared by all instances; interns directory type strings so equal types share one String
     * object.
     */
    private static final StringCache STRING_CACHE = new StringCache(8);


    /**
     * Class name and type read from one /data/directory element, keyed by its name in directories.
     */
    class Dir
    {
        final String className;
        final String type;

        Dir(String className, String type)
        {
            this.className = className;
            this.type = STRING_CACHE.intern(type);
        }
    }

    private Document doc;

    /**
     * Загрузка конфигурации дерева тарифа
     * @param doc документ с описанием дерева тарифа
     * @throws Exception
     */
    public ModuleTariffConfig(Document doc) throws Exception
    {
        // doc must be set before the loaders run, since all three read from it.
        this.doc = doc;
        loadNodeTypes();
        loadRootNode();
        initDirs();
    }

    /**
     * Загрузка описаний типов нод и имён их классов
     *
     * @see ModuleTariffConfig#typesElements
     * @see ModuleTariffConfig#typesClasses
     * @throws Exception
     */
    private void loadNodeTypes() throws Exception
    {
        // The XPath matches node elements at any depth under /data/tree, but only those carrying
        // class1; a later element with the same type replaces the earlier one, while LinkedHashMap
        // keeps the first position in iteration order.
        for (Element el : XMLUtils.selectElements(this.doc.getDocumentElement(), "/data/tree//node[@class1]"))
        {
            String type = el.getAttribute("type");
            String className = el.getAttribute("class1");

            if (type != null)
            {
                this.typesElements.put(type, el);

                if (className != null)
                {
                    this.typesClasses.put(type, className);
                }
            }
        }
    }

    /**
     * Получение типа корневой ноды дерева
     *
     * @throws Exception
     */
    private void loadRootNode() throws Exception
    {
        this.rootType = XMLUtils.selectText(doc.getDocumentElement(), "/data/tree/@root");
    }

    /**
     *  Формирование коллекции справочников по ключу [name]
     *
     * @see ModuleTariffConfig#directories
     * @throws Exception
     */
    private void initDirs() throws Exception
    {
        // Directories are keyed by name, so a later element with the same name replaces the
        // earlier entry.
        for (Element dir : XMLUtils.selectElements(doc.getDocumentElement(), "/data/directory"))
        {
            String className = dir.getAttribute("class");
            String dirName = dir.getAttribute("name");
            String type = dir.getAttribute("type");

            if (className != null && dirName != null)
            {
                directories.put(dirName, new Dir(className, type));
            }
        }
    }

    /**
     * Инстанцирование ноды дерева по имени типа
     *
     * @param type имя типа, которое должно быть в коллекции {@link ModuleTariffConfig#typesClasses}
     * @see ModuleTariffConfig#typesClasses
     */
    public TariffTreeNode createNodeByType(String type)
    {
        TariffTreeNode result = null;

        // An unknown type gives a null class name; Class.forName then throws, which lands in the
        // catch like any other reflection failure, and the method returns null.
        String className = typesClasses.get(type);
        try
        {
            result = (TariffTreeNode) Class.forName(className).getConstructor().newInstance();
        }
        catch (Exception ex)
        {
            System.err.println("Can't create node TYPE => " + type + "; ClassName => " + className);
        }

        return result;
    }

    /**
     * Инициализация корневой ноды дерева
     *
     * @param mtree id дерева
     * @param nodes коллекция по ключу {@link Integer} нод дерева
     * @param tree дерево тарифа
     */

    public TariffTreeNode getRootNode(int mtree, Map<Integer, List<Element>> nodes, TariffTree tree)
    {
        TariffTreeNode result = null;
        int rootId = -1;
        // The entry under key 0 holds the root's element; remove takes it out so the map handed to
        // init no longer contains it.
        List<Element> rootEl = nodes.remove(0);
        if (rootEl == null)
        {
            // With no stored root, a new one is created in the tree and its returned id is used.
            rootId = tree.createNode(mtree, rootType, 0);
        }
        else
        {
            // Only the first element of the list counts as the root.
            rootId = Integer.parseInt(rootEl.get(0).getAttribute("id"));
        }

        result = createNodeByType(rootType);
        result.init(rootId, mtree, rootType, tree, this, null, nodes);
        // The root can never be edited, and its data is set only when it came from an existing
        // element.
        result.setEditable(false);

        if (rootEl != null)
        {
            result.setData(rootEl.get(0).getAttribute("data"));
        }

        return result;
    }

    /**
     * Возвращает типы дочерних нод по переданному типу
     *
     * @param type Имя типа ноды
     * @return типы дочерних нод; если их нет и category = "directory", все типы, кроме устаревших
     */
    public Set<String> getTypeNames(String type)
    {
        Set<String> typeNames = new HashSet<String>();
        Element typeRef = typesElements.get(type);

        if (typeRef != null)
        {
            // Only the direct node children of the type's element count, not nested ones; for
            // example, an element with children of types B and C yields {B, C}.
            NodeList childs = typeRef.getChildNodes();
            int size = childs.getLength();
            for (int i = 0; i < size; i++)
            {
                Node node = childs.item(i);
                if (node.getNodeName().equals("node"))
                {
                    Element el = (Element) node;
                    String typeName = el.getAttribute("type");
                    typeNames.add(typeName);
                }
            }

            String category = typeRef.getAttribute("category");

            //  Добавить в группы все возможные типы
            if (typeNames.size() == 0 && "directory".equals(category))
            {
                for (Element el : typesElements.values())
                {
                    category = el.getAttribute("category");
                    if (category.equals("deprecated"))
                    {
                        continue;
                    }

                    String typeName = el.getAttribute("type");
                    typeNames.add(typeName);
                }
            }
        }

        return typeNames;
    }

    /**
     * Возвращает группу "Добавить" с типами нод, которые можно добавить в ноду переданного типа
     *
     * @param type Имя типа ноды
     */
    public TariffGroupItem getType_TitleChilds(String type)
    {
        // Returns null for an unknown type, otherwise a "Добавить" group whose item list is set
        // only when an allowed type was found.
        TariffGroupItem result = null;
        Element typeRef = typesElements.get(type);

        if (typeRef != null)
        {
            result = new TariffGroupItem().setTitle("Добавить").setItemType("group");

            Set<String> typeNames = getTypeNames(type);
            if (!typeNames.isEmpty())
            {
                try
                {
                    // The whole /data/tree is walked, not just the type's element, so allowed
                    // types show up under the groups they are declared in; an error is shown in a
                    // dialog and the group built so far is still returned.
                    buildTariffGroupItem(result, XMLUtils.selectElement(doc.getDocumentElement(), "/data/tree"), typeNames);
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
        return result;
    }

    /**
     * Mirrors the group/node structure: a node child becomes an item when its type is allowed and
     * not "root", a group child becomes a subgroup filled recursively. Example: a group "X"
     * holding a node of type B, with typeNames {B}, yields subgroup X with item B. Subgroups are
     * added even when nothing inside them matched.
     */
    private void buildTariffGroupItem(TariffGroupItem tariffGroupItem, Element element, Set<String> typeNames) throws Exception
    {
        List<TariffGroupItem> groupItems = new ArrayList<>();

        for (Element childElement : XMLUtils.selectElements(element, "*"))
        {
            String nodeName = childElement.getNodeName();
            String type = childElement.getAttribute("type");
            String title = childElement.getAttribute("title");

            if ("node".equals(nodeName))
            {
                if (!"root".equals(type) && typeNames.contains(type))
                {
                    groupItems.add(new TariffGroupItem().setItemType("item").setType(type).setTitle(title));
                }
            }
            else if ("group".equals(nodeName))
            {
                TariffGroupItem group = new TariffGroupItem().setItemType("group").setTitle(title);
                buildTariffGroupItem(group, childElement, typeNames);
                groupItems.add(group);
            }
        }

        // An empty list is never set, so a group without matches keeps whatever item list it had
        // before.
        if (!groupItems.isEmpty())
        {
            tariffGroupItem.setGroupItems(groupItems);
        }
    }

    /**
     * Возвращает понятное для человека имя из описательной структуры по запрашиваемому типу
     *
     * @param type Имя типа ноды
     * @return Если в описательной структуре не существует переданного типа, возвращает "Безымянный тип"
     *
     * @see ModuleTariffConfig#typesElements
     */
    public String getTypeTitle(String type)
    {
        // An unknown type gives "Безымянный тип"; a known type without a title attribute gives the
        // empty string DOM returns for absent attributes.
        return
                Optional.ofNullable(typesElements.get(type))
                        .map(a -> a.getAttribute("title"))
                        .orElse("Безымянный тип");
    }

    public Element getTypeElement(String type)
    {
        return typesElements.get(type);
    }

    /**
     * Each directory is built inside its own TryCall.call; the order follows the HashMap and is
     * unspecified.
     */
    public Vector<Directory> getDirectories()
    {
        Vector<Directory> result = new Vector<Directory>();

        for (String dirName : directories.keySet())
        {
            Dir dir = directories.get(dirName);

            TryCall.call(() ->
            {
                @SuppressWarnings("unchecked")
                Class<IdTitle> clazz = (Class<IdTitle>) Class.forName(dir.className);

                // Classes implementing IdTitle are wrapped in a TariffDirectory with the
                // configured type; any other class is instantiated with its no-arg constructor and
                // must itself be a Directory.
                if (IdTitle.class.isAssignableFrom(clazz))
                {
                    Directory directory = new TariffDirectory<IdTitle>(clazz, dir.type);
                    if (directory != null)
                    {
                        directory.setName(dirName);
                        result.add(directory);
                    }
                }
                else
                {

                    Directory directory = (Directory) Class.forName(dir.className).getConstructor().newInstance();
                    if (directory != null)
                    {
                        directory.setName(dirName);
                        result.add(directory);
                    }
                }
            });
        }

        return result;
    }

    /**
     * Возвращает, нужно ли сортировать дочерние ноды запрашиваемого типа (атрибут sort_childs)
     *
     * @param type Имя типа ноды
     * @return true/false
     * @see ModuleTariffConfig#typesElements
     */
    public boolean childsSortNeed(String type)
    {
        boolean result = false;

        Element el = typesElements.get(type);
        // Only the exact attribute value "true" turns sorting on; an unknown type gives false.
        result = el != null && el.getAttribute("sort_childs").equals("true");

        return result;
    }

    /**
     * Возвращает массив пунктов меню, задаваемых по запрашиваемому типу
     *
     * @param type Имя типа ноды
     */
    public TariffNodeMenuItem[] getMenuItems(String type)
    {
        // Returns null when the type is unknown or has no menu elements.
        TariffNodeMenuItem[] result = null;
        Element el = typesElements.get(type);

        if (el == null)
        {
            System.err.println("ModuleTariffConfig::getMenuItems Can't find reference of " + type);
        }
        else
        {
            // getElementsByTagName searches all descendants, so menu elements of nested node
            // elements are included too.
            NodeList nl = el.getElementsByTagName("menu");
            int length = nl.getLength();
            if (length > 0)
            {
                result = new TariffNodeMenuItem[length];
                for (int i = 0; i < length; i++)
                {
                    Element menuRef = (Element) nl.item(i);
                    String className = menuRef.getAttribute("class");
                    String title = menuRef.getAttribute("title");
                    try
                    {
                        result[i] = ((TariffNodeMenuItem) Class.forName(className).getConstructor().newInstance()).setTitle(title);
                    }
                    catch (Exception ex)
                    {
                        // A menu class that fails to load leaves a null slot in the array while
                        // the loop continues with the rest.
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        }

        return result;
    }

    class TariffTreeGroup
    {
        String type;
        String title;
        List<TariffTreeGroup> groups = new ArrayList<>();
    }
}
