/*
 * Models one node of a module's tariff tree on the client and draws it inside a Swing JTree. All
 * nodes of a subtree share one map of not-yet-built child XML elements keyed by parent id, handed
 * down through init. Children are built lazily from that map on first access. createChild, delete,
 * move and saveData first call the shared TariffTree, then the local model, the child list and the
 * parallel DefaultMutableTreeNode, is brought in line. Each of these edits, and changeParent, ends
 * in treeChanged, which flags the module root and asks the tree to check for a flush and repaint.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.tariff.directory.DirectoriesManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffGroupItem;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffNodeMenuItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Узел дерева тарифа модуля. Сам является компонентом, который дерево рисует (внутри - вид узла,
 * {@link #getView()}); в JTree стоит как userObject своего {@link #getViewableTreeNode()}.
 */
public abstract class TariffTreeNode
	extends JPanel
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Both stay -1 until init; a child is also given -1 as the fallback id when its "id" attribute
	 * is parsed.
	 */
	protected int id = -1;
	protected int mtree = -1;
	protected String type;
	protected TariffTree tree;
	protected ModuleTariffConfig config;
	protected TariffTreeNode parent;
	protected String data = "";

	/**
	 * Shared by every node of one subtree: parent node id to the XML elements of its children that
	 * are not yet built; loadOwnChilds removes each entry as it uses it.
	 */
	private Map<Integer, List<Element>> childsArray;
	/**
	 * Null means not yet loaded, and an empty list means loaded with no children; loadOwnChilds
	 * relies on this difference.
	 */
	private List<TariffTreeNode> childs;
	/**
	 * Holds this node as its userObject; its children mirror childs in the same order, kept so by
	 * addChild, removeChild and move.
	 */
	private DefaultMutableTreeNode viewableTreeNode;
	private DirectoriesManager dirManager;
	private boolean editable = true;
	private boolean find;
	/**
	 * The component currently placed in this panel, so that getPreferredSize rebuilds the layout
	 * only when getView returns a different one.
	 */
	private Component shownView;

	public TariffTreeNode()
	{
		// BorderLayout lets the view fill the panel; the panel stays transparent until setFind
		// highlights it.
		super( new BorderLayout() );
		setOpaque( false );
	}

	/**
	 * Must run before any other use: loading, editing, the menu and toString all use tree and
	 * config, and childsArray lets this node find its own child elements.
	 */
	public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
					  Map<Integer, List<Element>> childsArray )
	{
		this.id = id;
		this.mtree = mtree;
		this.type = type;
		this.tree = tree;
		this.config = config;
		this.parent = parent;
		this.childsArray = childsArray;
	}

	public abstract Component getView()
		throws Exception;

	public abstract void serializeToXML( Element el )
		throws Exception;

	public abstract void loadFromXML( Element el )
		throws Exception;

	public int getId()
	{
		return id;
	}

	public int getMTreeId()
	{
		return mtree;
	}

	public String getType()
	{
		return type;
	}

	public ModuleTariffConfig getModuleTreeConfig()
	{
		return config;
	}

	public TariffTree getTree()
	{
		return tree;
	}

	public TariffTreeNode getParentNode()
	{
		return parent;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = Utils.maskNull( data );
	}

	public boolean getEditable()
	{
		return editable;
	}

	public void setEditable( boolean editable )
	{
		this.editable = editable;
	}

	public void setDirManager( DirectoriesManager dirManager )
	{
		this.dirManager = dirManager;
	}

	/**
	 * Справочники задаются корню; остальные узлы берут их у предков.
	 */
	public DirectoriesManager getDirManager()
	{
		// Walks up the parent links to the first node with a manager of its own; returns null if
		// no node up to the root has one.
		if( dirManager == null && parent != null )
		{
			return parent.getDirManager();
		}
		return dirManager;
	}

	public void setFind( boolean find )
	{
		this.find = find;
		// The panel is opaque only while highlighted, so the yellow background is painted then and
		// the tree's own background shows otherwise.
		setOpaque( find );
		setBackground( find ? Color.YELLOW : null );
	}

	public boolean isFind()
	{
		return find;
	}

	public DefaultMutableTreeNode getViewableTreeNode()
	{
		if( viewableTreeNode == null )
		{
			// Created once so that the same Swing node is added to and removed from the parent's
			// view every time.
			viewableTreeNode = new DefaultMutableTreeNode( this );
		}
		return viewableTreeNode;
	}

	/**
	 * Корень поддерева модуля (узел без предка).
	 */
	public TariffTreeNode getRootNode()
	{
		// Follows parent links to the node whose parent is null; a node without a parent returns
		// itself.
		TariffTreeNode node = this;
		while( node.parent != null )
		{
			node = node.parent;
		}
		return node;
	}

	public List<TariffTreeNode> getChilds()
	{
		// Returns the live list, so a caller that changes the tree while iterating should copy it
		// first, as clone does.
		loadOwnChilds();
		return childs;
	}

	/**
	 * Загружает детей узла и детей каждого из них, чтобы у раскрытых узлов был виден признак
	 * наличия потомков.
	 */
	public void loadChilds()
	{
		loadOwnChilds();
		for( TariffTreeNode child : childs )
		{
			child.loadOwnChilds();
		}
	}

	public void loadAllDescendant()
	{
		loadOwnChilds();
		for( TariffTreeNode child : childs )
		{
			child.loadAllDescendant();
		}
	}

	private void loadOwnChilds()
	{
		// Already loaded: the map entry was removed on the first load, so a second pass would find
		// nothing anyway.
		if( childs != null )
		{
			return;
		}
		childs = new ArrayList<>();

		// remove, not get: each parent id's elements are used once; with no map or no entry the
		// node keeps an empty child list.
		List<Element> elements = childsArray != null ? childsArray.remove( id ) : null;
		if( elements == null )
		{
			return;
		}

		for( Element el : elements )
		{
			String childType = el.getAttribute( "type" );
			// A type the config cannot create is skipped, and the entries of that element's
			// descendants stay unused in the map.
			TariffTreeNode child = config.createNodeByType( childType );
			if( child == null )
			{
				continue;
			}
			// Each child shares this node's mtree, tree, config and map and takes this node as its
			// parent.
			child.init( Utils.parseInt( el.getAttribute( "id" ), -1 ), mtree, childType, tree, config, this, childsArray );
			// узлы, пришедшие из дерева-предка, не редактируются
			child.setEditable( !"false".equals( el.getAttribute( "editable" ) ) );
			child.setData( el.getAttribute( "data" ) );
			addChild( child );
		}
	}

	protected void addChild( TariffTreeNode child )
	{
		// Loads the pending children first; without this childs could still be null, and a new
		// child would come before the children already defined.
		loadOwnChilds();
		child.parent = this;
		childs.add( child );
		// Appended to the Swing node at the same position as in childs, so move can use one index
		// for both.
		getViewableTreeNode().add( child.getViewableTreeNode() );
	}

	protected void removeChild( TariffTreeNode child )
	{
		loadOwnChilds();
		childs.remove( child );
		getViewableTreeNode().remove( child.getViewableTreeNode() );
	}

	/**
	 * Создаёт на сервере и в модели дочерний узел указанного типа.
	 */
	public TariffTreeNode createChild( String childType )
	{
		// The node is created through the tree first; a result of zero or less makes this return
		// null with the model unchanged.
		int childId = tree.createNode( mtree, childType, id );
		if( childId <= 0 )
		{
			return null;
		}

		// Returns null when the config has no node class for the type, after the tree call above
		// has already been made.
		TariffTreeNode child = config.createNodeByType( childType );
		if( child == null )
		{
			return null;
		}
		child.init( childId, mtree, childType, tree, config, this, childsArray );
		addChild( child );
		treeChanged();
		return child;
	}

	public void delete()
	{
		// A node without a parent has nothing to detach from, so only the tree call and the
		// refresh run.
		tree.deleteNode( id );
		if( parent != null )
		{
			parent.removeChild( this );
		}
		treeChanged();
	}

	/**
	 * Перенос узла в модели (на сервере он уже перенесён).
	 */
	public void changeParent( TariffTreeNode node )
	{
		// addChild sets the parent link to the new node; no tree call is made here.
		if( parent != null )
		{
			parent.removeChild( this );
		}
		node.addChild( this );
		treeChanged();
	}

	/**
	 * Копия узла со всеми потомками под указанный узел.
	 */
	public void clone( TariffTreeNode node )
	{
		// Creates the copy through createChild, so it gets a new id from the tree, then copies and
		// saves the data.
		TariffTreeNode copy = node.createChild( type );
		if( copy == null )
		{
			return;
		}
		copy.setData( data );
		copy.saveData();
		// Iterates over a snapshot: when cloning into this node or one of its descendants, the new
		// copy joins a child list that is being walked, and the snapshot keeps it out of the loop.
		for( TariffTreeNode child : new ArrayList<>( getChilds() ) )
		{
			child.clone( copy );
		}
	}

	/**
	 * Сохранение данных узла на сервере.
	 */
	public void saveData()
	{
		tree.updateNode( id, data );
		treeChanged();
	}

	/**
	 * Поддерево изменено: корню модуля нужно оповестить сервер.
	 */
	protected void treeChanged()
	{
		// Only a FlushableRootTariffTreeNode root is flagged; with any other root the check and
		// repaint still run.
		TariffTreeNode root = getRootNode();
		if( root instanceof FlushableRootTariffTreeNode )
		{
			((FlushableRootTariffTreeNode)root).markNeedFlush();
		}
		// The flag is set before this call so that the tree can see it.
		tree.checkNeedFlush();
		tree.updateTree();
	}

	protected void serializeChildsToXML( Element el )
		throws Exception
	{
		for( TariffTreeNode child : getChilds() )
		{
			// Writes each child as a "node" element with its type and lets the child fill in the
			// rest; loadChildsFromXML reads the same shape back.
			Element childEl = XMLUtils.createElement( el, "node" );
			childEl.setAttribute( "type", child.getType() );
			child.serializeToXML( childEl );
		}
	}

	protected void loadChildsFromXML( Element el )
		throws Exception
	{
		for( Element childEl : XMLUtils.selectElements( el, "node" ) )
		{
			// Each element creates a new node through the tree under this node; an element whose
			// type cannot be created is skipped together with its content.
			TariffTreeNode child = createChild( childEl.getAttribute( "type" ) );
			if( child != null )
			{
				child.loadFromXML( childEl );
			}
		}
	}

	private void move( int delta )
	{
		if( parent == null )
		{
			return;
		}
		List<TariffTreeNode> near = parent.getChilds();
		int index = near.indexOf( this );
		int other = index + delta;
		// Example with siblings [A, B, C]: moving A by -1 gives other = -1 and nothing happens,
		// while moving B by +1 gives other = 2, a swap with C.
		if( index < 0 || other < 0 || other >= near.size() )
		{
			return;
		}
		TariffTreeNode node = near.get( other );
		// The positions are swapped through the tree first, then in the child list.
		tree.changePos( id, node.getId() );
		near.set( other, this );
		near.set( index, node );
		DefaultMutableTreeNode parentView = parent.getViewableTreeNode();
		// insert first detaches the node from this same parent, so for [A, B, C] moving B down
		// gives [A, C] and then [A, C, B] at index 2, and moving B up gives [B, A, C].
		parentView.insert( getViewableTreeNode(), other );
		treeChanged();
	}

	public JPopupMenu getRightClickMenu()
	{
		JPopupMenu menu = new JPopupMenu();

		// корень поддерева модуля не редактируется, но узлы в него добавляются
		if( editable || parent == null )
		{
			// The add submenu appears only when the config gives this type a group with at least
			// one item.
			TariffGroupItem group = config.getType_TitleChilds( type );
			if( group != null && group.getGroupItems() != null && !group.getGroupItems().isEmpty() )
			{
				menu.add( buildAddMenu( group ) );
			}
		}

		// Edit is offered only for DefaultTariffTreeNode nodes that are editable and have a
		// parent.
		if( this instanceof DefaultTariffTreeNode defaultNode && editable && parent != null )
		{
			JMenuItem edit = new JMenuItem( "Редактировать" );
			edit.addActionListener( e -> defaultNode.editAction() );
			menu.add( edit );
		}

		// Delete, the up and down moves and cut all need a parent and editability, and delete asks
		// for confirmation first.
		if( parent != null && editable )
		{
			JMenuItem delete = new JMenuItem( "Удалить" );
			delete.addActionListener( e -> {
				if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить узел со всеми потомками?", "Удаление",
					JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
				{
					delete();
				}
			} );
			menu.add( delete );

			menu.addSeparator();

			JMenuItem up = new JMenuItem( "Выше" );
			up.addActionListener( e -> move( -1 ) );
			menu.add( up );
			JMenuItem down = new JMenuItem( "Ниже" );
			down.addActionListener( e -> move( 1 ) );
			menu.add( down );

			menu.addSeparator();

			JMenuItem cut = new JMenuItem( "Вырезать" );
			cut.addActionListener( e -> tree.cutNode( mtree, this ) );
			menu.add( cut );
		}

		if( parent != null )
		{
			// Copy needs only a parent, so read-only nodes can still be copied.
			JMenuItem copy = new JMenuItem( "Копировать" );
			copy.addActionListener( e -> tree.copyNode( mtree, this ) );
			menu.add( copy );
		}

		if( editable )
		{
			JMenuItem paste = new JMenuItem( "Вставить" );
			// Whether paste is enabled is decided once, when the menu is built.
			paste.setEnabled( tree.canPaste( mtree, this ) );
			paste.addActionListener( e -> tree.pasteNode( mtree, this ) );
			menu.add( paste );
		}

		TariffNodeMenuItem[] items = config.getMenuItems( type );
		if( items != null )
		{
			menu.addSeparator();
			for( TariffNodeMenuItem item : items )
			{
				// Null entries in the configured item array are skipped.
				if( item == null )
				{
					continue;
				}
				JMenuItem menuItem = new JMenuItem( item.getTitle() );
				menuItem.addActionListener( e -> {
					// The item is bound to this node just before its dialog is shown, and the tree
					// is refreshed after setVisible returns.
					item.init( this );
					item.getDialog().setVisible( true );
					tree.updateTree();
				} );
				menu.add( menuItem );
			}
		}

		return menu;
	}

	private JMenu buildAddMenu( TariffGroupItem group )
	{
		JMenu menu = new JMenu( group.getTitle() );
		for( TariffGroupItem item : group.getGroupItems() )
		{
			// Entries of type "group" become nested submenus built recursively, and empty groups
			// are left out; any other entry creates a child of its type and opens that child's
			// editor.
			if( "group".equals( item.getItemType() ) )
			{
				if( item.getGroupItems() != null && !item.getGroupItems().isEmpty() )
				{
					menu.add( buildAddMenu( item ) );
				}
			}
			else
			{
				JMenuItem menuItem = new JMenuItem( item.getTitle() );
				menuItem.addActionListener( e -> {
					TariffTreeNode child = createChild( item.getType() );
					// The instanceof check also covers a null result when createChild fails.
					if( child instanceof DefaultTariffTreeNode defaultChild )
					{
						defaultChild.editAction();
					}
				} );
				menu.add( menuItem );
			}
		}
		return menu;
	}

	/**
	 * Перед каждой отрисовкой вид узла берётся заново: узлы обновляют текст вида в getView().
	 */
	@Override
	public Dimension getPreferredSize()
	{
		try
		{
			Component view = getView();
			// The check is by identity, so a view that returns the same component causes no
			// removeAll on repaint.
			if( view != shownView )
			{
				removeAll();
				if( view != null )
				{
					add( view, BorderLayout.CENTER );
				}
				shownView = view;
			}
		}
		catch( Exception ex )
		{
			// отрисовка повторяется часто: ошибка вида только в лог
			logger.error( "Tariff tree node view error, type " + type + ", id " + id, ex );
		}
		// The size comes from whatever view is in the panel, which is the previous one if getView
		// threw.
		return super.getPreferredSize();
	}

	@Override
	public String toString()
	{
		// config is null before init, so the raw type is shown instead, or "null" if the type is
		// unset too.
		return config != null ? config.getTypeTitle( type ) : String.valueOf( type );
	}
}
