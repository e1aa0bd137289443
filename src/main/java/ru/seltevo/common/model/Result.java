/*
 * Holds a result list with the page it was fetched for and an ordered map of extra named
 * attributes; most setters return the result for chaining.
 */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Список с данными страницы, по которой он выбран, и дополнительными атрибутами.
 */
public class Result<T>
{
    private List<T> list;
    private Page page;
    /**
     * LinkedHashMap keeps attributes in insertion order; setAttributes swaps null for a new empty
     * map, so the attribute methods always have a map.
     */
    private Map<String, Object> attributes = new LinkedHashMap<>();

    public Result()
    {
        // Only this constructor supplies an empty ArrayList; the list constructors store the given
        // list as is, even null.
        this( new ArrayList<>(), null );
    }

    public Result( List<T> list )
    {
        this( list, null );
    }

    public Result( List<T> list, Page page )
    {
        this.list = list;
        this.page = page;
    }

    public List<T> getList()
    {
        return list;
    }

    public Result<T> setList( List<T> list )
    {
        this.list = list;
        return this;
    }

    public Page getPage()
    {
        return page;
    }

    public Result<T> setPage( Page page )
    {
        this.page = page;
        return this;
    }

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public void setAttributes( Map<String, Object> attributes )
    {
        this.attributes = attributes != null ? attributes : new LinkedHashMap<>();
    }

    /** Значение атрибута строкой (null, если его нет). */
    public String getAttribute( String key )
    {
        Object value = attributes.get( key );
        // Values are turned into text with toString, so an Integer 5 gives "5"; a missing key and
        // a key mapped to null both give null.
        return value != null ? value.toString() : null;
    }

    public Optional<String> optAttribute( String key )
    {
        // Empty both when the key is missing and when it maps to null.
        return Optional.ofNullable( getAttribute( key ) );
    }

    public Result<T> setAttribute( String key, Object value )
    {
        attributes.put( key, value );
        return this;
    }
}
