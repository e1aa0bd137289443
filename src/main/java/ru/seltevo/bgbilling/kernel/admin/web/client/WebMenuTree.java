/*
 * Swing tree editor for a web menu held as XML. setData parses the string into a DOM, wraps each
 * element in a WebMenuUserObject node of a DefaultTreeModel and expands the tree, and reset
 * reloads the last string given to it. Edits come from a right-click popup built by initPopupMenu,
 * which must run before the popup can show, and from drag and drop through WebMenuTransferHandler.
 * After an edit, fireDataChanged rebuilds XML from the tree's shape, stores it as the getData
 * result and reports it as a property change whose old value is the loaded string. The Autoscroll
 * methods move the view one row at a time while a drag hovers near the visible edges.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.function.TryCall;

/**
 * Панель показа дерева меню.
 * <p>
 * Поддерживает:
 * <ul>
 * <li>перемещение drag and drop</li>
 * <li>добавление элементов путем выбора из выпадающих списков элементов
 * разных модулей системы</li>
 * <li>автопрокрутку</li>
 * <li>получение результата - отредактированного дерева</li>
 * </ul>
 */
public class WebMenuTree extends JTree implements Autoscroll {

    // отступ от края, при попадании в который надо скроллить
    private int margin = 12;

    /**
     * The string last passed to setData, kept so reset can reload it and so every property change
     * event carries it as the old value.
     */
    private String inData = null;

    // отредактированные данные
    private String outData = null;

    /**
     * Stays null until initPopupMenu runs, so a right-click on the selected row before then fails
     * in the mouse listener.
     */
    private JPopupMenu popupMenu = null;

    /**
     * Maps each popup item's action command (moduleName_moduleId_action) to its source bean.
     * initPopupMenu replaces it on each call, and an equal key from a later array overwrites an
     * earlier one.
     */
    Map<String, WebMenuModuleItem> webMenuItemMap = null;

    /**
     * Конструктор.
     */
    public WebMenuTree() {
        super();

        // Three pixels of empty space on every side keep the nodes off the component edge.
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        setRootVisible(true);
        setShowsRootHandles(true);
        
        
        // Single selection lets every popup action work on exactly one node, the last component of
        // getSelectionPath.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        setDragEnabled(true);

        // ON_OR_INSERT lets a drop land either on a node or between two nodes.
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new WebMenuTransferHandler());

        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                // Right button only. The popup opens just when the click falls inside the bounds
                // of the row that is already selected, and it is placed one pixel below that row
                // rather than at the pointer.
                if (event.getButton() == MouseEvent.BUTTON3)
                {
                    TreePath treePath = WebMenuTree.this.getSelectionPath();
                    if (treePath != null)
                    {
                        Point p = event.getPoint();
                        Rectangle b = WebMenuTree.this.getPathBounds(treePath);
                        if (b.contains(p))
                        {
                            WebMenuTree.this.popupMenu.show(event.getComponent(), p.x, b.y + b.height + 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reset changes.
     */
    public void reset() {
        // Rebuilds the tree from the loaded string, which also sets outData back to it. No
        // property change event is fired here.
        setData(this.inData);
    }

    /**
     * Установить данные.
     *
     * @param doc данные
     */
    public void setData(final String doc) {
    	// TryCall wraps the body so a parse error does not propagate out of this method. Both
    	// inData and outData take the new string before parsing, so getData returns it unchanged
    	// until the first edit.
    	TryCall.call(() -> {
    		this.outData = doc;
            this.inData = doc;

            Document webMenuItemDoc = null;
            if( !Utils.isBlankString(doc)) {
            	webMenuItemDoc = XMLUtils.parseDocument( new InputSource(new StringReader(doc)));
            } else {
            	// A blank or null string gives an empty document, which the null-root branch below
            	// fills with a titled "group" root.
            	webMenuItemDoc = XMLUtils.newDocument();
            }

            Element rootElement = webMenuItemDoc.getDocumentElement();

            if (rootElement == null) {

                rootElement = webMenuItemDoc.createElement("group");
                webMenuItemDoc.appendChild(rootElement);
                rootElement.setAttribute("title", "Корневой элемент");
            }

            DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode(new WebMenuUserObject(rootElement));

            DefaultTreeModel model = new DefaultTreeModel(rootTreeNode);

            // Builds the whole tree before setModel, so listeners see one model replacement
            // instead of one event per node.
            appendTreeNodes(model, rootElement, rootTreeNode);

            setModel(model);

            // expand all branches of the tree
            for (DefaultMutableTreeNode node = rootTreeNode.getNextNode(); node != null; node = node.getNextNode()) {
                // The walk is preorder and starts after the root. Expanding a leaf changes
                // nothing, so in effect every branch opens.
                expandPath(new TreePath(node.getPath()));
            }
    	});
    }

    /**
     * Recursively mirrors the DOM: each child element of parentElement becomes a child node at the
     * next index, in document order, and its own children are added before its next sibling. Text
     * and other non-element nodes are not selected by "*".
     */
    private void appendTreeNodes(DefaultTreeModel model, Element parentElement, DefaultMutableTreeNode parentTreeNode) throws Exception {
        int index = 0;

        for (Element element : XMLUtils.selectElements(parentElement, "*")) {
            DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(new WebMenuUserObject(element));

            model.insertNodeInto(treeNode, parentTreeNode, index++);

            appendTreeNodes(model, element, treeNode);
        }
    }

    /**
     * Init PopupMenu.
     *
     * @param kernelMenuItems kernel menu items
     * @param moduleMenuItems module menu items
     * @param pluginMenuItems plugin menu items
     */
    public void initPopupMenu(WebMenuModuleItem[] kernelMenuItems, WebMenuModuleItem[] moduleMenuItems, WebMenuModuleItem[] pluginMenuItems) throws Exception {

    	// Every call starts a fresh map, which the three buildPopupMenu calls below fill in turn.
    	webMenuItemMap = new HashMap<String, WebMenuModuleItem>();

    	ActionListener actionListener = e-> addMenuItem( e.getActionCommand() );
    	ActionListener addAllActionListener = e-> addAllMenuItem( e.getActionCommand() );

		final JMenu addMenu = new JMenu("Добавить");

    	// Only the kernel list passes true, so its items sit directly in one submenu instead of
    	// one nested submenu per module title.
    	buildPopupMenu(addMenu, kernelMenuItems, "Элементы меню (ядро)", actionListener, addAllActionListener, true);

    	buildPopupMenu(addMenu, moduleMenuItems, "Элементы меню (модули)", actionListener, addAllActionListener, false);

    	buildPopupMenu(addMenu, pluginMenuItems, "Элементы меню (плагины)", actionListener, addAllActionListener, false);

    	addMenu.add("Элемент меню - Группа")
        	.addActionListener( e-> addGroupMenuItem() );

    	addMenu.add("Элемент меню - Ссылка (URL)")
    		.addActionListener( e-> addLinkMenuItem() );

    	addMenu.add("Элемент меню - Помощник (мастер)")
			.addActionListener( e-> addAssistantMasterMenuItem() );

        popupMenu = new JPopupMenu();

        popupMenu.add(addMenu);

        // Only a non-root leaf is removed. The "deleteData" event fires whenever a node is
        // selected, including after either error dialog, so listeners always get the current
        // serialized tree.
        popupMenu.add("Удалить").addActionListener(e-> {
            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;
                    if( menuItemTreeNode.isRoot() ) {
                    	ClientUtils.showErrorMessageDialog( "Корневой элемент удалить нельзя.");
                    } else if( !menuItemTreeNode.isLeaf() ) {
                    	ClientUtils.showErrorMessageDialog( "Удалить нельзя, т.к. узел содержит дочерние узлы, удалите сначала их.");
                    } else {
                        ((DefaultTreeModel) getModel()).removeNodeFromParent(menuItemTreeNode);
                    }
                }

                fireDataChanged("deleteData");
            }
        });
    }

    /**
     * Adds one submenu titled menuItemTxt to parentMenu, even when items is empty. Items are
     * grouped by module title, and each new group gets a separator and an "add all" entry whose
     * command is moduleName_moduleId, the prefix addAllMenuItem matches.
     */
    private void buildPopupMenu(final JMenu parentMenu, final WebMenuModuleItem[] items, final String menuItemTxt, ActionListener listener, ActionListener allListener, boolean itemsInGrouPopupMenu) {

		Map<String, JMenu> popups = new HashMap<>();

		JMenu groupPopupMenu = new JMenu(menuItemTxt);

    	for (WebMenuModuleItem item : items) {
    		String moduleTitle = item.getModuleTitle();
    		JMenu menu = popups.get(moduleTitle);

    		if( menu == null ) {
    			// With itemsInGrouPopupMenu set, every new module title reuses the same group
    			// submenu, so that submenu gets one separator and "add all" pair per title.
    			menu = itemsInGrouPopupMenu ? groupPopupMenu : new JMenu(moduleTitle);

    			menu.addSeparator();

    			JMenuItem addAllJMenuItem = new JMenuItem("Добавить все элементы");
        		addAllJMenuItem.setActionCommand(item.getModuleName()+"_"+item.getModuleId());
    			addAllJMenuItem.addActionListener(allListener);

    			menu.add(addAllJMenuItem);

    			if( !itemsInGrouPopupMenu ) {
    				groupPopupMenu.add(menu);
    			}

    			popups.put(moduleTitle, menu);
    		}

    		// Key format is moduleName_moduleId_action; addAllMenuItem finds a module's entries by
    		// the moduleName_moduleId prefix of this key. The trailing separator is matched too, so
    		// "m_1_" does not match keys of module id 10, 11 and so on.
    		String key = item.getModuleName()+"_"+item.getModuleId()+"_"+item.getAction();

    		JMenuItem menuItem = new JMenuItem(item.getTitle());
    		menuItem.setActionCommand(key);
    		menuItem.addActionListener( listener );

    		// Inserting at count minus two keeps the separator and "add all" pair at the bottom.
    		// Example: a fresh menu holds those two entries, so the first item goes to index 0 and
    		// the second to index 1.
    		menu.insert(menuItem, menu.getItemCount()-2);

    		// Stored under the same key as the action command, so the listener can find the bean
    		// from the event alone.
    		webMenuItemMap.put(key, item);
    	}

    	parentMenu.add(groupPopupMenu);
	}

	/**
	 * Adds one module item chosen from the popup. The key is the action command set in
	 * buildPopupMenu. A new "item" element copies the bean's attributes and is placed next to the
	 * current selection.
	 */
	private void addMenuItem(final String key) {
		TryCall.call( ()-> {
            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {

                	WebMenuModuleItem webMenuModuleItem = webMenuItemMap.get(key);

                	// Each element lives in its own new Document. This works because
                	// fireDataChanged imports every element into the output document instead of
                	// appending it directly.
                	Element itemElement = XMLUtils.newDocument().createElement("item");

                	itemElement.setAttribute("title", webMenuModuleItem.getTitle());
                	itemElement.setAttribute("action", webMenuModuleItem.getAction());
                	itemElement.setAttribute("moduleName", webMenuModuleItem.getModuleName());
                	itemElement.setAttribute("moduleTitle", webMenuModuleItem.getModuleTitle());
                	itemElement.setAttribute("moduleId", String.valueOf(webMenuModuleItem.getModuleId()));
                	// An empty CSS class falls back to module name plus id, so module name "m"
                	// with id 3 gives "m3".
                	itemElement.setAttribute("cssClass", Utils.isEmptyString(webMenuModuleItem.getCssClass()) ?
                												webMenuModuleItem.getModuleName()+webMenuModuleItem.getModuleId() : webMenuModuleItem.getCssClass() );
                	itemElement.setAttribute("icon", webMenuModuleItem.getIcon());
                	itemElement.setAttribute("description", webMenuModuleItem.getDescription());

                	DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode( new WebMenuUserObject(itemElement));

					DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;

                    Object userObject = menuItemTreeNode.getUserObject();
                    if( userObject instanceof WebMenuUserObject) {

                    	DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();

                    	// Selecting an item puts the new node right after it among its siblings:
                    	// an item at index 2 makes the new node index 3. Selecting a group or the
                    	// root makes it the group's first child.
                    	if( ((WebMenuUserObject)userObject).getElement().getNodeName().equals("item"))
                    		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, (DefaultMutableTreeNode)menuItemTreeNode.getParent(), menuItemTreeNode.getParent().getIndex(menuItemTreeNode)+1);
                    	else
                    		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);

                    	expandPath(new TreePath(menuItemTreeNode.getPath()));
                    	// Expands and scrolls to the selected node, not the new node, which is
                    	// visible once its parent or group is open.
                    	scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
                    }
                }

                fireDataChanged("changeData");
            }
		});
	}

	/**
	 * Adds every popup item whose key starts with the given moduleName_moduleId prefix. Each match
	 * is inserted at the same position beside the selection, so each new node goes before the ones
	 * added earlier. The order follows the HashMap iteration and is not fixed.
	 */
	private void addAllMenuItem(final String prefix) {
		TryCall.call( ()-> {
            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {

                	for( String key: webMenuItemMap.keySet() ) {

	        			if( key.startsWith(prefix + "_")) {
	                    	WebMenuModuleItem webMenuModuleItem = webMenuItemMap.get(key);

	                    	Element itemElement = XMLUtils.newDocument().createElement("item");

	                    	itemElement.setAttribute("title", webMenuModuleItem.getTitle());
	                    	itemElement.setAttribute("action", webMenuModuleItem.getAction());
	                    	itemElement.setAttribute("moduleName", webMenuModuleItem.getModuleName());
	                    	itemElement.setAttribute("moduleTitle", webMenuModuleItem.getModuleTitle());
	                    	itemElement.setAttribute("moduleId", String.valueOf(webMenuModuleItem.getModuleId()));

	                    	DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode( new WebMenuUserObject(itemElement));

							DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;

	                        Object userObject = menuItemTreeNode.getUserObject();
	                        if( userObject instanceof WebMenuUserObject) {

	                        	DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();

	                        	if( ((WebMenuUserObject)userObject).getElement().getNodeName().equals("item"))
	                        		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, (DefaultMutableTreeNode)menuItemTreeNode.getParent(), menuItemTreeNode.getParent().getIndex(menuItemTreeNode)+1);
	                        	else
	                        		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);

	                        	expandPath(new TreePath(menuItemTreeNode.getPath()));
	                        	scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
	                        }
	        			}
                	}
                }

                // One event covers the whole batch, fired once after the loop instead of once per
                // node.
                fireDataChanged("changeData");
            }
		});
	}

	/**
	 * Shared placement step for items built elsewhere. It uses the same after-item or first-child
	 * rule as the popup handlers. It declares Exception instead of using TryCall, so its callers
	 * wrap it.
	 */
	private void addMenuItem(final Element itemElement) throws Exception {

        TreePath treePath = getSelectionPath();
        if (treePath != null) {
            Object selectedObject = treePath.getLastPathComponent();
            if (selectedObject instanceof DefaultMutableTreeNode) {

            	DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode( new WebMenuUserObject(itemElement));

				DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;

				Object userObject = menuItemTreeNode.getUserObject();
                DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();
                if( userObject instanceof WebMenuUserObject) {
                	if( ((WebMenuUserObject)userObject).getElement().getNodeName().equals("item"))
                		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, (DefaultMutableTreeNode)menuItemTreeNode.getParent(), menuItemTreeNode.getParent().getIndex(menuItemTreeNode)+1);
                	else
                		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);

                	expandPath(new TreePath(menuItemTreeNode.getPath()));
                	scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
                }
            }

            fireDataChanged("changeData");
        }
    }

	/**
	 * Places a wizard entry whose assistantMasterId is "0" and whose module name is the assistant
	 * plugin package, using the same placement rule.
	 */
	private void addAssistantMasterMenuItem() {
		TryCall.call( ()-> {

			Element itemElement = XMLUtils.newDocument().createElement("item");
        	itemElement.setAttribute("title", "Помощник (мастер)");
        	itemElement.setAttribute("type", "assistantMaster");
        	itemElement.setAttribute("assistantMasterId", "0");
        	itemElement.setAttribute("moduleName", "ru.seltevo.bgbilling.plugins.assistant");

			addMenuItem(itemElement);
		});
	}

	/**
	 * Places a link entry whose url attribute starts empty.
	 */
	private void addLinkMenuItem() {
		TryCall.call( ()-> {
			Element itemElement = XMLUtils.newDocument().createElement("item");
        	itemElement.setAttribute("title", "Ссылка");
        	itemElement.setAttribute("type", "link");
        	itemElement.setAttribute("url", "");

			addMenuItem(itemElement);
		});
	}

	/**
	 * Inserts a new "group" element by the same placement rule, then asks setKey for a key unique
	 * in the tree. setKey fires its own "changeData" event, so this path notifies listeners twice.
	 */
	private void addGroupMenuItem() {
		TryCall.call( ()-> {

            TreePath treePath = getSelectionPath();
            if (treePath != null) {
                Object selectedObject = treePath.getLastPathComponent();
                if (selectedObject instanceof DefaultMutableTreeNode) {

                	Element itemElement = XMLUtils.newDocument().createElement("group");
                	itemElement.setAttribute("title", "Новая группа");

                	DefaultMutableTreeNode newMenuItemTreeNode = new DefaultMutableTreeNode( new WebMenuUserObject(itemElement));

                	DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) selectedObject;

                	Object userObject = menuItemTreeNode.getUserObject();
                    DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();
                    if( userObject instanceof WebMenuUserObject) {
                    	if( ((WebMenuUserObject)userObject).getElement().getNodeName().equals("item"))
                    		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, (DefaultMutableTreeNode)menuItemTreeNode.getParent(), menuItemTreeNode.getParent().getIndex(menuItemTreeNode)+1);
                    	else
                    		defaultTreeModel.insertNodeInto(newMenuItemTreeNode, menuItemTreeNode, 0);

                    	expandPath(new TreePath(menuItemTreeNode.getPath()));
                    	scrollPathToVisible(new TreePath(menuItemTreeNode.getPath()));
                    }
                    // Runs after insertion, but the new element has no key attribute yet, so it
                    // cannot match itself in the search.
                    setKey(itemElement);
                }

                fireDataChanged("changeData");
            }
		});
	}

	/**
	 * Picks the smallest number from 1 upward whose "group" plus number key is unused. For
	 * example, with group1 and group2 present, it checks group1 (taken), then group2 (taken), then
	 * group3 (free), and sets key="group3". It then fires a change event because an attribute
	 * changed.
	 */
	public void setKey( final Element itemElement) {

		DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();
		int keyGroupId = 0;
    	Object root;
    	do {
    		root = defaultTreeModel.getRoot();
    		keyGroupId++;
    	} while( hasGroupKey(defaultTreeModel, root, "group"+keyGroupId));

    	itemElement.setAttribute("key", "group"+keyGroupId);

    	fireDataChanged("changeData");
	}

	/**
	 * Depth-first search below parent, recursing only into "group" nodes, since only groups carry
	 * keys here. The root node itself is never compared. A missing attribute reads as an empty
	 * string in DOM, so it never equals a generated key.
	 */
	private boolean hasGroupKey(DefaultTreeModel defaultTreeModel, Object parent, String groupKey) {
		for( int index = 0; index<defaultTreeModel.getChildCount(parent); index++) {
			DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode) defaultTreeModel.getChild(parent, index);
			Object userObject = menuItemTreeNode.getUserObject();
			if( userObject instanceof WebMenuUserObject) {
				WebMenuUserObject webMenuUserObject = (WebMenuUserObject) userObject;
				if( webMenuUserObject.getElement().getNodeName().equals("group")) {
					if( groupKey.equals(webMenuUserObject.getElement().getAttribute("key")))
						return true;
					if( hasGroupKey(defaultTreeModel, menuItemTreeNode, groupKey))
						return true;
				}
			}
		}
		return false;
	}

    /**
     * Builds the drag-autoscroll zone from how far the tree's bounds reach past its parent's
     * bounds, plus margin. Example: with parent y 0, tree y -100 after scrolling and margin 12,
     * the top inset is 112, which is the 100 hidden pixels plus 12 visible ones.
     */
    @Override
    public Insets getAutoscrollInsets() {
        Rectangle outer = getBounds();
        Rectangle inner = getParent().getBounds();
        return new Insets(
                inner.y - outer.y + margin, inner.x - outer.x + margin,
                outer.height - inner.height - inner.y + outer.y + margin,
                outer.width - inner.width - inner.x + outer.x + margin);
    }

    /**
     * Moves the view by one row toward the edge being hovered.
     */
    @Override
    public void autoscroll(Point p) {
        int realrow = getRowForLocation(p.x, p.y);
        Rectangle outer = getBounds();
        // With the tree scrolled, outer.y is negative, so p.y + outer.y is the pointer's distance
        // from the visible top. Within margin it targets the row above, clamped to 0. Otherwise it
        // targets the row below, clamped to the last row. A point on no row gives -1, which
        // becomes row 0 either way.
        realrow = p.y + outer.y <= margin ? 
                // Scroll up
                realrow < 1 ? 0 : realrow - 1 :
                // Scroll down
                realrow < (getRowCount() - 1) ? realrow + 1 : realrow;
        scrollRowToVisible(realrow);
    }

    /**
     * Notify changes to listeners.
     *
     */
    public void fireDataChanged(String propertyName) {

    	// Serializes the current tree rather than the parsed DOM, so drags, inserts and deletes
    	// all show up in the output.
    	TryCall.call( ()-> {
	    	Document doc = XMLUtils.newDocument();

	    	DefaultTreeModel defaultTreeModel = (DefaultTreeModel) getModel();

	    	DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode) defaultTreeModel.getRoot();

	    	// A shallow import copies only the element and its attributes. Children come from the
	    	// tree nodes, so the XML nesting follows the tree shape.
	    	Node rootNode = doc.importNode(((WebMenuUserObject)rootTreeNode.getUserObject()).getElement(), false);
	    	doc.appendChild(rootNode);

	    	copyChildrenToXml(rootNode, rootTreeNode);

	    	outData = XMLUtils.serializeToString(doc.getDocumentElement(), false);

	    	// JComponent skips the event when both values are equal and non-null, so an edit that
	    	// restores the loaded XML exactly does not notify listeners.
	    	firePropertyChange(propertyName, inData, outData);
    	});
    }

    /**
     * Recurses in tree order, appending each child's shallow copy to parentNode's document and
     * then its own children beneath it.
     */
    private void copyChildrenToXml(Node parentNode, DefaultMutableTreeNode parentTreeNode) {
    	for( int index=0; index<parentTreeNode.getChildCount(); index++) {
    		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) parentTreeNode.getChildAt(index);
    		Node node = parentNode.getOwnerDocument().importNode(((WebMenuUserObject)treeNode.getUserObject()).getElement(), false);
    		parentNode.appendChild(node);
    		copyChildrenToXml(node, treeNode);
    	}
    }

    /**
     * Return xml tree.
     *
     * @return xml tree
     */
    public String getData() {
        // Holds the string from setData until the first fireDataChanged, and the latest serialized
        // tree after that.
        return this.outData;
    }
}
