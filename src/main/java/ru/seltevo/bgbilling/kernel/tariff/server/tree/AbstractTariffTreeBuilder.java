/*
 * Loads a module's tariff tree from the database and turns it into a tree of node objects.
 * addMTreeItems copies mtree_node rows into a DOM element, first recursing into parent trees, so
 * inherited items come before the tree's own and carry a larger depth and editable=false.
 * loadTariffModuleTree then groups the items by parent id and finds the root, and loadChild builds
 * node objects bottom-up. Each node's class is chosen by its type from the module's tariff.xml.
 * Type-to-class maps are cached per module name in a concurrent map shared by all callers of one
 * builder.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class AbstractTariffTreeBuilder
    extends BGLogger {

    /**
     * One parsed item: its id, its parent id (0 for a root), its depth (0 for the requested tree,
     * rising through parent trees), its type name and its decoded data.
     */
    protected class TreeNode {
        int id;
        int parent;
        int deep;
        String type;
        Map<String, String> data;
    }

    /**
     * typesClasses by module: Map<module, Map<type, class>>
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Class<?>>> _typesClasses = new ConcurrentHashMap<String, ConcurrentHashMap<String, Class<?>>>();

    /**
     * Возвращает InputStream конфигурационного файла.
     */
    public InputStream getModuleTariffConfigIS(final String module) {
        // Looks up the resource on the classpath by module name; the stream is null when no such
        // resource exists.
        return AbstractTariffTreeBuilder.class.getResourceAsStream("/ru/seltevo/bgbilling/modules/" + module + "/common/tariff.xml");
    }

    /**
     *
     * @param module
     * @return Map<type_name, Class2>
     */
    protected ConcurrentHashMap<String, Class<?>> getTypesClasses(final String module) {
        // Only successful loads are stored, so a missing or broken config is read again on every
        // call and yields null each time.
        ConcurrentHashMap<String, Class<?>> result = _typesClasses.get(module);
        if (result == null) {
            try (InputStream inputStream = getModuleTariffConfigIS(module)) {
                if (inputStream != null) {
                    result = loadChildsClasses(module, XMLUtils.parseDocument(new InputSource(inputStream), XMLUtils.ErrorShowType.EXCEPTION));
                    _typesClasses.put(module, result);
                } else {
                    getLogger().error("getTypesClasses: inputStream is null for module={}", module);
                }
            } catch (IOException ex) {
                logError("getTypesClasses: io error module tariff config module=" + module, ex);
            } catch (Exception ex) {
                logError("getTypesClasses: error module tariff config module=" + module, ex);
            }
        }
        return result;
    }

    private ConcurrentHashMap<String, Class<?>> loadChildsClasses(final String module, final Document doc)
            throws Exception
    {
        final ConcurrentHashMap<String, Class<?>> result = new ConcurrentHashMap<String, Class<?>>();

        if (doc != null) {
            // Selects every node element with a class2 attribute at any depth under /data/tree;
            // its type attribute becomes the key.
            for (Element item : XMLUtils.selectElements(doc, "/data/tree//node[@class2]")) {
                String type = item.getAttribute("type");
                String className = item.getAttribute("class2");
                try {
                    // A class that fails to load is logged and left out, so nodes of that type are
                    // dropped later; a repeated type keeps the last class read.
                    result.put(type, Class.forName(className));
                } catch (Exception ex) {
                    logError(ex);
                }
            }
        }

        return result;
    }

    /**
     * Добавление в tree узлов дерева модуля, включая узлы родительских деревьев
     *
     * @param con
     * @param treeId
     * @param moduleId
     * @param tree
     * @param deep
     * @throws BGException
     */
    @SuppressWarnings("resource")
    protected boolean addMTreeItems(final Connection con, final int treeId, final int moduleId, final Element tree,
                                    final boolean editable, final int deep)
            throws BGException
    {
        getLogger().debug("addMTreeItems: treeId={}; moduleId={}", treeId, moduleId);

        int mtree = 0;
        int mtreeParent = 0;
        boolean result = false;

        // With no matching row, mtree stays 0, nothing is added and false is returned.
        String query = "SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, moduleId);
            ps.setInt(2, treeId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    mtree = rs.getInt(1);
                    mtreeParent = rs.getInt(2);
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        getLogger().debug("addMTreeItems: mtree={}; mtreeParent={}", mtree, mtreeParent);

        if (mtree > 0) {
            if (mtreeParent == 0) {
                try {
                    // When the module record names no parent tree, the parent is taken from the
                    // tariff tree itself.
                    mtreeParent = new TariffTreeBuilder(con).getParentTreeId(treeId);
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            }

            getLogger().debug("addMTreeItems: mtreeParent={}", mtreeParent);

            if (mtreeParent != 0) {
                // Parent items are appended before this tree's items, read-only and one level
                // deeper; recursion stops at a tree with no module record or no parent.
                addMTreeItems(con, mtreeParent, moduleId, tree, false, deep + 1);
            }

            // Each level writes this attribute after its parents, and the outermost call writes
            // last, so the attribute ends up holding the requested tree's record id.
            tree.setAttribute("id", String.valueOf(mtree));

            // Rows come in pos order, which fixes the order of children under each parent.
            query = "SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos";

            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, mtree);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Element item = XMLUtils.createElement(tree, "item");
                        item.setAttribute("id", rs.getString(1));
                        item.setAttribute("type", rs.getString(2));
                        item.setAttribute("parent", rs.getString(3));
                        item.setAttribute("data", rs.getString(4));
                        item.setAttribute("editable", String.valueOf(editable));
                        item.setAttribute("deep", String.valueOf(deep));
                    }
                }
            } catch (Exception ex) {
                throw new BGException(ex);
            }

            result = true;
        }

        return result;
    }

    protected final HashMap<String, String> getDataInHash(final String _data) {
        final HashMap<String, String> result = new HashMap<String, String>();
        // A value starting with "{" is read as a JSON object with every value as a string;
        // otherwise "a&1%b&2" yields a=1 and b=2, and a pair without exactly two tokens, such as
        // "c" or "c&", is skipped.
        if (_data.startsWith("{")) {
            final JSONObject json = new JSONObject(_data);
            for (final String key : json.keySet()) {
                result.put(key, json.optString(key));
            }
        } else {
            StringTokenizer pairsSt = new StringTokenizer(_data, "%");
            while (pairsSt.hasMoreTokens()) {
                String pair = pairsSt.nextToken();
                StringTokenizer key_value = new StringTokenizer(pair, "&");
                if (key_value.countTokens() == 2) {
                    result.put(key_value.nextToken(), key_value.nextToken());
                }
            }
        }
        // The whole raw data string is also kept, under an empty-string key, next to the parsed
        // pairs.
        result.put("", _data);
        return result;
    }

    private Element getTreeElement(final Connection con, final int treeId, final int moduleId)
            throws Exception
    {
        Document doc = XMLUtils.newDocument();
        Element tree = doc.createElement("tree");
        doc.appendChild(tree);

        // Returns null when the requested tree has no module record.
        return addMTreeItems(con, treeId, moduleId, tree, true, 0) ? tree : null;
    }

    /**
     * Загрузка тарифного дерева модуля
     *
     * @param con
     * @param treeId
     * @param moduleId
     * @param module
     * @return дерево или null, если корень не найден
     * @throws Exception
     */
    protected TariffModuleTree loadTariffModuleTree(final Connection con, final int treeId, final int moduleId,
                                                    final String module)
            throws Exception
    {
        Element tree = getTreeElement(con, treeId, moduleId);

        getLogger().debug("loadTariffModuleTree: module = {}; moduleId = {}; treeId = {}; tree = {}", module, moduleId, treeId, tree);

        TariffTreeNodeHolder root = null;
        if (tree != null) {
            //Map<ParentId, List<TreeNode>>
            Map<Integer, List<TreeNode>> childsByParents = new HashMap<Integer, List<TreeNode>>();
            TreeNode rootNode = null;

            NodeList nodeList = tree.getElementsByTagName("item");
            int size = nodeList.getLength();
            TreeNode node;

            for (int i = 0; i < size; i++) {
                Element item = (Element) nodeList.item(i);
                node = new TreeNode();
                // An unparsable id becomes -1, while a non-numeric deep or parent throws
                // NumberFormatException.
                node.id = Utils.parseInt(item.getAttribute("id"), -1);
                node.type = item.getAttribute("type");
                node.data = getDataInHash(item.getAttribute("data"));
                node.deep = Integer.parseInt(item.getAttribute("deep"));
                node.parent = Integer.parseInt(item.getAttribute("parent"));

                // Each item with parent 0 replaces the previous root; because parent trees come
                // first, the requested tree's own root wins when it has one.
                if (node.parent == 0) {
                    rootNode = node;
                } else {
                    List<TreeNode> childs = childsByParents.get(node.parent);
                    if (childs == null) {
                        childs = new ArrayList<TreeNode>();
                        childsByParents.put(node.parent, childs);
                    }
                    childs.add(node);
                }
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("loadTariffModuleTree: rootNode={}; childsByParents.size()={}", rootNode, childsByParents.size());
            }

            if (rootNode != null) {
                // Null here means the module config could not be loaded.
                ConcurrentHashMap<String, Class<?>> typesClasses = getTypesClasses(module);

                if (typesClasses != null) {
                    root = loadChild(treeId, typesClasses, rootNode, childsByParents, con, moduleId);
                } else {
                    getLogger().error("loadTariffModuleTree error: typesClasses = null for module = {}", module);
                }
            }
        }

        // Root is also null when the root node's class is unknown or could not be instantiated.
        if (root == null) {
            getLogger().debug("loadTariffModuleTree: Root of tree not found for treeId: " + treeId + "; moduleId: " + moduleId);
            return null;
        }

        return new TariffModuleTree(root, treeId, moduleId, module);

    }


    @SuppressWarnings("resource")
    private TariffTreeNodeHolder loadChild(final int treeId,
                                           final ConcurrentHashMap<String, Class<?>> typesClasses, final TreeNode node, final Map<Integer, List<TreeNode>> childsByParents,
                                           final Connection con, final int moduleId)
    {
        // Removing the list means each parent's children are built at most once, so a cycle in
        // parent ids cannot recurse forever; items not reachable from the root stay in the map
        // unused.
        final List<TreeNode> children = childsByParents.remove(node.id);
        List<TariffTreeNodeHolder> childrenNodes = null;

        if (children != null) {
            childrenNodes = new ArrayList<>();
            for (TreeNode child : children) {
                // Children are built before their parent, and a child that yields null is dropped
                // together with its subtree.
                TariffTreeNodeHolder n = loadChild(treeId, typesClasses, child, childsByParents, con, moduleId);
                if (n != null) {
                    childrenNodes.add(n);
                }
            }
        }

        final Class<?> clazz = typesClasses.get(node.type);

        if (clazz != null) {
            try {
                TariffTreeNode<?, ?, ?, ?> result = null;
                try {

                    // A constructor taking (id, ParameterMap) is tried first, then one taking
                    // (Connection, moduleId, id, ParameterMap); with neither, result stays null
                    // and the node is skipped.
                    final Constructor<?> constr = clazz.getConstructor(int.class, ParameterMap.class);
                    result = (TariffTreeNode<?, ?, ?, ?>) constr.newInstance(node.id, new ParameterMap.DefaultParameterMap(node.data));
                } catch (NoSuchMethodException ex) {
                    try {
                        final Constructor<?> constr = clazz.getConstructor(Connection.class, int.class, int.class, ParameterMap.class);
                        result = (TariffTreeNode<?, ?, ?, ?>) constr.newInstance(con, moduleId, node.id, new ParameterMap.DefaultParameterMap(node.data));
                    } catch (NoSuchMethodException ex2) {
                        //no op
                    }
                }

                if (result == null) {
                    return null;
                }
                final TariffTreeNodeHolder[] ch = childrenNodes != null ? childrenNodes.toArray(new TariffTreeNodeHolder[childrenNodes.size()]) : null;



                // & binds tighter than |, so the tree id fills the high 32 bits and the node id
                // the low 32; treeId 3 and node id 5 give 0x0000000300000005, and node id -1 sets
                // only the low 32 bits instead of spreading its sign over the tree id.
                final long treeNodeId = ~0x00000000FFFFFFFFL & ((long) treeId << 32) | (0x00000000FFFFFFFFL & node.id);
                return new TariffTreeNodeHolder(treeNodeId, node.deep, result, ch);
            } catch (Exception ex) {
                // Instantiation or cast failures are logged, and the node is dropped with its
                // subtree.
                getLogger().error("loadChild: error tree node type = {}; class = {}", node.type, clazz, ex);
            }
        }

        return null;
    }

}
