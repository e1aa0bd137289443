/*
 * A tree node with a map of named attributes. JTree shows toString(), which prefers the "title"
 * attribute, then "name", then the user object.
 */
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Узел дерева с атрибутами (имя, тип...); текст узла - атрибут title, иначе name.
 */
public class ModTreeNode
	extends DefaultMutableTreeNode
{
	private final Map<String, Object> attributes = new HashMap<>();

	public ModTreeNode()
	{
		super();
	}

	public ModTreeNode( Object userObject )
	{
		super( userObject );
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	public ModTreeNode setAttribute( String name, Object value )
	{
		attributes.put( name, value );
		return this;
	}

	@Override
	public String toString()
	{
		// A "title" key that is present with a null value blocks the fall back to "name" and leads
		// to super.toString().
		Object title = attributes.containsKey( "title" ) ? attributes.get( "title" ) : attributes.get( "name" );
		return title != null ? String.valueOf( title ) : super.toString();
	}
}
