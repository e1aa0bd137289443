/*
 * Wraps an existing string map in the library's default parameter-map implementation and adds no
 * behaviour.
 */
package ru.seltevo.bgbilling.server.util;

import java.util.Map;

import ru.seltevo.common.ParameterMap;

/**
 * Набор параметров поверх готового {@link Map}.
 */
public class DefaultParameterMap
    extends ParameterMap.DefaultParameterMap
{
    public DefaultParameterMap(Map<String, String> data)
    {
        super(data);
    }
}
