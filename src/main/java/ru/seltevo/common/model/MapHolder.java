/*
 * Mutable wrapper around a map; the default constructor starts with an empty HashMap, while the
 * other stores the given map reference.
 */
package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Обёртка карты для передачи через веб-сервисы.
 */
public class MapHolder<K, V>
{
    private Map<K, V> map;

    public MapHolder()
    {
        this( new HashMap<>() );
    }

    /**
     * No copy is made, so changes through getMap reach the caller's map.
     */
    public MapHolder( Map<K, V> map )
    {
        this.map = map;
    }

    public Map<K, V> getMap()
    {
        return map;
    }

    public void setMap( Map<K, V> map )
    {
        this.map = map;
    }
}
