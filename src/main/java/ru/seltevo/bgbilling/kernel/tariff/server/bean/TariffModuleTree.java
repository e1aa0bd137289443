/*
 * Builds and holds an in-memory tariff tree for one tree id and module id. load first reads the
 * module's tariff config XML to map node type names to implementation classes. It then asks the
 * builder for the tree's items as XML, creates one node per item, groups the non-root nodes by
 * parent id and lets the root attach its children. isActual compares the modification time
 * recorded at load with the builder's current one, so a cache can discard stale trees. Requests
 * are passed to the root node, or get an error when no root was built.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public final class TariffModuleTree
    extends BGLogger
{
    private TariffTreeNode _rootNode = null;
    /**
     * Filled by init from the config; createNode can build only the types registered here.
     */
    private HashMap<String, Class<?>> typesClasses = new HashMap<String, Class<?>>();
    private int _treeID = -1;
    private int _mid = -1;
    private String _module = null;
    /**
     * The modification time the builder reports right after loading; isActual compares the
     * builder's later answers against it.
     */
    private long _lmTimeAtInit = -1;
    /**
     * Until this time passes, isActual answers true without asking the builder.
     */
    private long _lmTimeAtCheck = -1;

    public TariffModuleTree(String module, int treeID, int mid)
    {
        _module = module;
        _treeID = treeID;
        _mid = mid;
    }

    /**
     * Returns false without building the tree when the config cannot be read or parsed; otherwise
     * returns what the builder reported when adding the items.
     */
    public boolean load(TariffTreeBuilder ttb)
        throws Exception
    {
        boolean result = false;

        if(init(ttb, _module))
        {
            result = loadTree(ttb, _treeID, _mid);

            _lmTimeAtInit = ttb.getLastModificationTimeForTree(_treeID, _mid);
            // Example: setting the next check 2200 ms ahead means isActual calls within about 2.2
            // seconds after load answer true without querying the builder.
            _lmTimeAtCheck = System.currentTimeMillis() + 2200;
        }

        return result;
    }

    public long getTimeAtInit()
    {
        return _lmTimeAtInit;
    }

    public boolean hasRootNode()
    {
        return _rootNode != null;
    }

    public int getTreeId()
    {
        return _treeID;
    }

    public int getMid()
    {
        return _mid;
    }

    public boolean isActual(final TariffTreeBuilder ttb)
    {
        boolean result = true;

        long millis = System.currentTimeMillis();
        // Once the check time has passed, each call queries the builder, because on a match the
        // check time is set only to the present moment. On a mismatch it is not updated, so every
        // later call keeps returning false.
        if( _lmTimeAtCheck < millis )
        {
            result = _lmTimeAtInit == ttb.getLastModificationTimeForTree(_treeID, _mid);

            if(result)
            {
                _lmTimeAtCheck = millis;
            }
        }

        return result;
    }

    private boolean init(TariffTreeBuilder ttb, String module)
    {
        boolean result = false;

        String refStr = null;

        try
        {
            // Any failure here, including a null config array, leaves refStr null, so init returns
            // false without logging.
            refStr = new String(ttb.getModuleTariffConfig(module), "UTF-8");
        }
        catch(Exception e) {
        }

        if(refStr !=  null) try
        {
            loadChildsClasses(XMLUtils.parseDocument(refStr));

            result = true;
        }
        catch (Exception ex)
        {
            logError(ex);
        }

        return result;
    }

    private boolean loadTree(TariffTreeBuilder ttb, int treeID, int mid)
        throws Exception
    {
        boolean result = false;

        Element tree  = XMLUtils.newDocument().createElement("tree");

        result = ttb.addMTreeItems(treeID, mid, tree, true, 0);

        if(result)
        {
            // getElementsByTagName finds "item" elements at any depth, in document order.
            NodeList nodeList = tree.getElementsByTagName("item");

            HashMap<Integer, Vector<TariffTreeNode>> childsByParents = new HashMap<Integer, Vector<TariffTreeNode>>();

            int size = nodeList.getLength();
            for(int i=0; i<size; i++)
            {
                Element item = (Element)nodeList.item(i);

                // A missing or malformed id becomes -1, but deep and parent are parsed strictly,
                // so a bad value in either of them throws out of load.
                int id = Utils.parseInt(item.getAttribute("id"), -1);

                String type = item.getAttribute("type");

                String data = item.getAttribute("data");

                int deep = Integer.parseInt(item.getAttribute("deep"));
                int parent = Integer.parseInt(item.getAttribute("parent"));

                TariffTreeNode node = createNode(type);

                if(node != null)
                {
                    node.init(data, deep, id);

                    // Parent 0 marks the root; if several items have parent 0, the last one
                    // becomes the root.
                    if(parent == 0)
                    {
                        _rootNode = node;
                    }
                    else
                    {
                        Vector<TariffTreeNode> childs = childsByParents.get(parent);
                        if(childs == null)
                        {
                            childs = new Vector<TariffTreeNode>();
                            childsByParents.put(parent, childs);
                        }

                        childs.add(node);
                    }
                }
                else
                {
                    // An item whose type has no registered class, or whose class could not be
                    // instantiated, is reported on stderr and left out of the tree.
                    System.err.println("Не создан узел: " + type);
                }
            }

            if(_rootNode != null)
            {
                _rootNode.loadChilds(null, childsByParents);
            }
        }

        return result;
    }

    private void loadChildsClasses(Document doc)
        throws Exception
    {
        if(doc != null)
        {
            // Only nodes under /data/tree that carry a class2 attribute are registered; a class
            // that fails to load is printed and skipped, so its type stays unknown to createNode.
            for(Element item : XMLUtils.selectElements(doc.getDocumentElement(), "/data/tree//node[@class2]"))
            {
                String type = item.getAttribute("type");

                String className = item.getAttribute("class2");

                try
                {
                    typesClasses.put(type, Class.forName(className));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

        }
    }

    private TariffTreeNode createNode(String type)
    {
        TariffTreeNode result = null;

        Class<?> clazz = typesClasses.get(type);

        if(clazz != null)
        {
            try
            {
                // A node class needs an accessible no-argument constructor; otherwise the error is
                // printed and null is returned.
                result = (TariffTreeNode)clazz.getDeclaredConstructor().newInstance();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public void processRequest(TariffRequest tdr)
    {
        if(_rootNode != null)
        {
            _rootNode.processRequest(tdr);
        }
        else
        {
            tdr.addError("Root node for tariff wasn't found!");
        }
    }
}
