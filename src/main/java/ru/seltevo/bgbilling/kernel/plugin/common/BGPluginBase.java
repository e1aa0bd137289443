package ru.seltevo.bgbilling.kernel.plugin.common;

import java.util.Properties;

import org.w3c.dom.Element;

import ru.seltevo.common.ParameterMap;

/**
 * Подключённый плагин: код (имя компонента), описание (элемент plugin.xml), настройки и строки ресурсов.
 */
public class BGPluginBase
{
    private final String id;
    private final Element element;
    private final Properties resources;
    private ParameterMap setup;

    public BGPluginBase(String id, Element element, ParameterMap setup, Properties resources)
    {
        this.id = id;
        this.element = element;
        this.setup = setup;
        this.resources = resources;
    }

    public String getId()
    {
        return id;
    }

    public Element getElement()
    {
        return element;
    }

    public ParameterMap getSetup()
    {
        return setup;
    }

    protected void setSetup(ParameterMap setup)
    {
        this.setup = setup;
    }

    /**
     * Строка ресурсов плагина по ключу; без такой строки - сам ключ.
     */
    public String getResourceString(String key)
    {
        return key == null ? null : resources.getProperty(key, key);
    }
}
