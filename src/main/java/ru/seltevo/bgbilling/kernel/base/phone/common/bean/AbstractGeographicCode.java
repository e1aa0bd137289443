/*
 * Node of a telephone code tree, typed on its own subclass T so that setters and findCode return
 * that subclass and setters can be chained. A node holds its code, destination and level fields
 * plus a lazily created child list, and findCode searches the tree by exact code. It descends only
 * into children whose prefix (the code before any bracketed range) starts the code being searched
 * for.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * Телефонный код (префикс) в дереве кодов: потомки - коды, которые начинаются с этого.
 * Код может задавать диапазон в скобках, например "12(00-99)"; префикс - часть до скобки.
 */
public class AbstractGeographicCode<T extends AbstractGeographicCode<?>>
{
    private String code;
    private int destinationId;
    private String destination;
    private int startLevel;
    private int endLevel;
    private int level;
    /**
     * Stays null until the first addChild or setChildren call, so readers of getChildren must
     * handle null.
     */
    private List<T> children;

    /**
     * The unchecked cast is sound only when a subclass passes itself as T; otherwise the mismatch
     * shows up as a ClassCastException wherever the result is used.
     */
    @SuppressWarnings("unchecked")
    private T self()
    {
        return (T)this;
    }

    @XmlAttribute
    public String getCode()
    {
        return code;
    }

    public T setCode( String code )
    {
        this.code = code;
        return self();
    }

    /**
     * Неизменная часть кода, до диапазона в скобках.
     */
    @XmlTransient
    public String getPrefix()
    {
        if( code == null )
        {
            // A null code has the empty prefix, and every code starts with that, so findCode
            // always searches below such a node.
            return "";
        }
        int index = code.indexOf( '(' );
        // For "12(00-99)" the prefix is "12"; a code without a bracket is its own prefix.
        return index < 0 ? code : code.substring( 0, index );
    }

    @XmlAttribute
    public int getDestinationId()
    {
        return destinationId;
    }

    public T setDestinationId( int destinationId )
    {
        this.destinationId = destinationId;
        return self();
    }

    @XmlAttribute
    public String getDestination()
    {
        return destination;
    }

    public T setDestination( String destination )
    {
        this.destination = destination;
        return self();
    }

    @XmlAttribute
    public int getStartLevel()
    {
        return startLevel;
    }

    public T setStartLevel( int startLevel )
    {
        this.startLevel = startLevel;
        return self();
    }

    @XmlAttribute
    public int getEndLevel()
    {
        return endLevel;
    }

    public T setEndLevel( int endLevel )
    {
        this.endLevel = endLevel;
        return self();
    }

    /** Глубина в дереве (0 - корень). */
    @XmlAttribute
    public int getLevel()
    {
        return level;
    }

    public T setLevel( int level )
    {
        this.level = level;
        return self();
    }

    public List<T> getChildren()
    {
        return children;
    }

    public void setChildren( List<T> children )
    {
        this.children = children;
    }

    public void addChild( T child )
    {
        if( children == null )
        {
            children = new ArrayList<>();
        }
        children.add( child );
    }

    /**
     * Узел с точно таким кодом среди этого узла и его потомков; null - нет такого.
     */
    @SuppressWarnings("unchecked")
    public T findCode( String code )
    {
        // Matches the whole code, brackets included, so "12(00-99)" is found only by that exact
        // text. A null argument throws NullPointerException here.
        if( code.equals( this.code ) )
        {
            return self();
        }
        if( children != null )
        {
            for( T child : children )
            {
                // спускаемся только в ветку, префиксом которой является искомый код
                if( child.getCode() != null && code.startsWith( child.getPrefix() ) )
                {
                    // Several children can share a matching prefix; they are tried in list order
                    // and the first hit wins. For example, searching for "1234" goes into
                    // "12(00-99)" but skips "13".
                    Object result = child.findCode( code );
                    if( result != null )
                    {
                        return (T)result;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Tree renderers that show user objects through toString display the code as the node
        // label.
        return code;
    }
}
