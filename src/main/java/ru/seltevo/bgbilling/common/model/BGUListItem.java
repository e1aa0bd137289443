/*
 * Wraps a value for display in client lists. It keeps an int id and its string form, a title, a
 * selected flag, optional attributes and the source object. The object constructor takes id and
 * title from a ListItem or Idable, or derives both from the string form of anything else. setId
 * keeps idStr equal to the decimal form of id, while the String constructor keeps the given text
 * and only parses a number from it. toString and getGuiTitle both return the title.
 */
package ru.seltevo.bgbilling.common.model;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.ListItem;

/**
 * Элемент списка в клиенте: код (числом и строкой), название, отметка выбора, атрибуты и
 * исходный объект.
 */
public class BGUListItem<T>
    implements GuiTitlable, Idable
{
    private int id;
    private String idStr;
    private String title;
    private boolean selected;
    private T object;
    private Map<String, Object> attributes;

    public BGUListItem()
    {
    }

    public BGUListItem( int id, String title )
    {
        setId( id );
        this.title = title;
    }

    public BGUListItem( String id, String title )
    {
        this.idStr = id;
        // Keeps the original text in idStr while id gets its number. For example "007" gives idStr
        // "007" and id 7, and "ab" gives id 0.
        this.id = parseId( id );
        this.title = title;
    }

    /** Элемент для объекта: код и название берутся у объекта, иначе название - его строка. */
    public BGUListItem( T object )
    {
        this.object = object;
        // ListItem is checked first, so an object that is both ListItem and Idable takes its title
        // from getTitle. A null object fails both checks and gets null title, null idStr and id 0.
        if( object instanceof ListItem item )
        {
            setId( item.getId() );
            this.title = item.getTitle();
        }
        else if( object instanceof Idable item )
        {
            setId( item.getId() );
            // Idable has no title of its own here, so the title is the object's string form.
            this.title = String.valueOf( object );
        }
        else
        {
            this.title = object != null ? object.toString() : null;
            this.idStr = this.title;
            this.id = parseId( this.title );
        }
    }

    private static int parseId( String value )
    {
        try
        {
            // Spaces are trimmed before parsing, so " 42 " gives 42. Null and any unparseable
            // text, including an overflowing number, give 0.
            return value != null ? Integer.parseInt( value.trim() ) : 0;
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    @Override
    public int getId()
    {
        return id;
    }

    public BGUListItem<T> setId( int id )
    {
        this.id = id;
        // Keeps idStr in step with id. Any id set through here replaces a string id given to the
        // String constructor.
        this.idStr = String.valueOf( id );
        return this;
    }

    public String getIdStr()
    {
        return idStr;
    }

    public String getTitle()
    {
        return title;
    }

    public BGUListItem<T> setTitle( String title )
    {
        this.title = title;
        return this;
    }

    @Override
    public String getGuiTitle()
    {
        return title;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public BGUListItem<T> setSelected( boolean selected )
    {
        this.selected = selected;
        return this;
    }

    public T getObject()
    {
        return object;
    }

    @SuppressWarnings( "unchecked" )
    public <V> V getAttribute( String key )
    {
        // The cast is unchecked, so a wrong target type fails at the caller's assignment, not
        // here. A missing key, or no attributes at all, gives null.
        return attributes != null ? (V)attributes.get( key ) : null;
    }

    public BGUListItem<T> setAttribute( String key, Object value )
    {
        if( attributes == null )
        {
            // The map is created on the first setAttribute, so items without attributes carry
            // none.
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
