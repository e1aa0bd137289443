/*
 * A value for a combo box paired with a display title, plus an optional map of extra attributes.
 * toString returns the title, so a JComboBox shows the title without a custom renderer. The
 * attribute map is created only on the first put.
 */
package seltevo.billing.module.common;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Элемент выпадающего списка: значение, название, дополнительные атрибуты.
 */
public class ComboBoxItem
{
	private final Object object;
	private final String title;
	private Map<String, Object> attributes;

	public ComboBoxItem( Object object, String title )
	{
		this.object = object;
		this.title = title;
	}

	/**
	 * Элемент для объекта; название - его getTitle(), иначе строка объекта.
	 */
	public ComboBoxItem( Object object )
	{
		// The title is computed once here and does not follow later changes to the object.
		this( object, titleOf( object ) );
	}

	private static String titleOf( Object object )
	{
		if( object == null )
		{
			// A null object gets an empty title instead of "null".
			return "";
		}
		try
		{
			// Any public no-argument getTitle is used via reflection. A missing method, or an
			// exception thrown inside it, falls back to toString(). A null result becomes "null".
			Method method = object.getClass().getMethod( "getTitle" );
			return String.valueOf( method.invoke( object ) );
		}
		catch( ReflectiveOperationException ex )
		{
			return object.toString();
		}
	}

	public Object getObject()
	{
		return object;
	}

	public String getTitle()
	{
		return title;
	}

	public Object get( String key )
	{
		// Returns null both for an unknown key and when no attribute was ever put.
		return attributes != null ? attributes.get( key ) : null;
	}

	/**
	 * Returns this so calls can be chained: new ComboBoxItem(o, t).put("a", 1).put("b", 2).
	 */
	public ComboBoxItem put( String key, Object value )
	{
		if( attributes == null )
		{
			attributes = new HashMap<>();
		}
		attributes.put( key, value );
		return this;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
