/*
 * Shows dynamic code names as a package tree and reports which class is selected. recreateTree
 * splits each dotted name into package nodes (type 1) and a leaf class node (type 2, holding the
 * full name), reusing package nodes through packageNode and restoring expansion afterwards. The
 * cell renderer asks CompilationExcludeResources whether each node is excluded and draws excluded
 * nodes in italics. A right click selects the node under the pointer and opens the resources menu.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import seltevo.billing.module.common.ModTreeNode;

/**
 * Дерево классов и ресурсов динамического кода по пакетам: узел пакета (type 1, name - часть
 * имени пакета) и узел класса (type 2, name - полное имя); исключённые из компиляции выделены
 * курсивом, правый щелчок меняет исключение.
 */
public class DynamicCodeTree
	extends BGUPanel
{
	/**
	 * The root counts as a package node (type 1), so getSelectedClassName returns null for it.
	 */
	private ModTreeNode root = new ModTreeNode().setAttribute( "title", "Динамический код" ).setAttribute( "name", "." ).setAttribute( "type", 1 );
	private JTree tree = new JTree( new DefaultTreeModel( root ) );

	public DynamicCodeTree( ClientContext context )
	{
		super( new BorderLayout(), context );
		tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		tree.setCellRenderer( new DefaultTreeCellRenderer()
		{
			@Override
			public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
			{
				Component component = super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
				// The root keeps the default font. Every other node is checked on each repaint, so
				// a change in exclusions shows on the next render.
				if( value instanceof ModTreeNode node && node != root )
				{
					CompilationExcludeResources excluded = CompilationExcludeResources.getInstance( DynamicCodeTree.this );
					boolean isPackage = Integer.valueOf( 1 ).equals( node.getAttribute( "type" ) );
					boolean exclude = isPackage ? excluded.packageIsExclude( node ) : excluded.classCompileExclude( String.valueOf( node.getAttribute( "name" ) ) );
					component.setFont( component.getFont().deriveFont( exclude ? Font.ITALIC : Font.PLAIN ) );
				}
				return component;
			}
		} );
		tree.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				if( SwingUtilities.isRightMouseButton( e ) )
				{
					TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
					if( path != null )
					{
						// Selecting first makes the node under the pointer the current selection
						// when the menu appears.
						tree.setSelectionPath( path );
						CompilationExcludeResources.ResourcesMenu.show( DynamicCodeTree.this, e.getX(), e.getY() );
					}
				}
			}
		} );
		add( new JScrollPane( tree ), BorderLayout.CENTER );
	}

	public JTree getTree()
	{
		return tree;
	}

	/**
	 * Полное имя выбранного класса или null, если выбран не класс.
	 */
	public String getSelectedClassName()
	{
		TreePath path = tree.getSelectionPath();
		if( path == null )
		{
			return null;
		}
		ModTreeNode node = (ModTreeNode)path.getLastPathComponent();
		// Only type 2 nodes count; packages and the root give null.
		return Integer.valueOf( 2 ).equals( node.getAttribute( "type" ) ) ? String.valueOf( node.getAttribute( "name" ) ) : null;
	}

	/**
	 * Перестроение дерева по списку классов; раскрытые пакеты остаются раскрытыми.
	 */
	public void recreateTree( List<DynamicClass> classes )
	{
		// Expanded rows are recorded as path strings before the children are removed, because the
		// old nodes and rows are gone after the rebuild.
		List<String> expanded = new ArrayList<>();
		for( int i = 0; i < tree.getRowCount(); i++ )
		{
			if( tree.isExpanded( i ) )
			{
				expanded.add( tree.getPathForRow( i ).toString() );
			}
		}

		root.removeAllChildren();
		// Sorting a copy leaves the caller's list unchanged and adds the classes in name order.
		List<DynamicClass> sorted = new ArrayList<>( classes );
		sorted.sort( Comparator.comparing( DynamicClass::getClassName ) );
		for( DynamicClass dynamicClass : sorted )
		{
			String className = dynamicClass.getClassName();
			// For "a.b.C" the parts are a, b and C: a and b become package nodes, and C becomes
			// the leaf titled "C" with name "a.b.C". A name without dots goes straight under the
			// root.
			String[] parts = className.split( "\\." );
			ModTreeNode parent = root;
			for( int i = 0; i < parts.length - 1; i++ )
			{
				parent = packageNode( parent, parts[i] );
			}
			parent.add( new ModTreeNode().setAttribute( "title", parts[parts.length - 1] ).setAttribute( "name", className ).setAttribute( "type", 2 ) );
		}
		((DefaultTreeModel)tree.getModel()).reload();

		tree.expandRow( 0 );
		// getRowCount is reread on each pass, so rows revealed by expanding a package are also
		// checked and nested expanded packages reopen.
		for( int i = 0; i < tree.getRowCount(); i++ )
		{
			if( expanded.contains( tree.getPathForRow( i ).toString() ) )
			{
				tree.expandRow( i );
			}
		}
	}

	/**
	 * Returns the child package node with this name part, creating it if it is absent.
	 */
	private static ModTreeNode packageNode( ModTreeNode parent, String name )
	{
		for( int i = 0; i < parent.getChildCount(); i++ )
		{
			ModTreeNode child = (ModTreeNode)parent.getChildAt( i );
			if( Integer.valueOf( 1 ).equals( child.getAttribute( "type" ) ) && name.equals( child.getAttribute( "name" ) ) )
			{
				return child;
			}
		}
		ModTreeNode node = new ModTreeNode().setAttribute( "name", name ).setAttribute( "type", 1 );
		int index = 0;
		// A new package is inserted after the existing package children and before any class, so
		// packages are listed above classes.
		while( index < parent.getChildCount() && Integer.valueOf( 1 ).equals( ((ModTreeNode)parent.getChildAt( index )).getAttribute( "type" ) ) )
		{
			index++;
		}
		parent.insert( node, index );
		return node;
	}
}
