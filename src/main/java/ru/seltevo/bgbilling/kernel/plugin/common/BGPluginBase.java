/*
 * Common plugin data shared by the client and server plugin records: code, descriptor element,
 * setup and resource strings.
 */
package ru.seltevo.bgbilling.kernel.plugin.common;

import java.util.Properties;

import org.w3c.dom.Element;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

/**
 * Подключённый плагин: код (имя компонента), описание (элемент plugin.xml), настройки и строки ресурсов.
 */
public class BGPluginBase
{
    private final String id;
    private final Element element;
    private final Properties resources;
    private final Preferences setup;

    public BGPluginBase(String id, Element element, ParameterMap setup, Properties resources)
    {
        this.id = id;
        this.element = element;
        this.resources = resources;
        // A setup that is already a Preferences is kept as the same object, and any other
        // ParameterMap is copied entry by entry into a new Preferences, so getSetup always returns
        // a Preferences.
        Preferences preferences = setup instanceof Preferences ? (Preferences)setup : new Preferences();
        if (preferences != setup)
        {
            setup.entrySet().forEach(e -> preferences.set(e.getKey(), e.getValue()));
        }
        this.setup = preferences;
    }

    public String getId()
    {
        return id;
    }

    public Element getElement()
    {
        return element;
    }

    public Preferences getSetup()
    {
        return setup;
    }

    /**
     * Строка ресурсов плагина по ключу; без такой строки - сам ключ.
     */
    public String getResourceString(String key)
    {
        // A missing key returns the key itself; for example, key "title" with no such entry gives
        // "title".
        return key == null ? null : resources.getProperty(key, key);
    }
}
