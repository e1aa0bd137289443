/*
 * Pairs one extension element of a plugin descriptor with the plugin that declared it. A consumer
 * of an extension point can then read the element's attributes and reach the owner's id, setup and
 * resource strings through delegation.
 */
package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

import ru.seltevo.common.Preferences;

/**
 * Расширение, которое плагин подключает к точке расширения (элемент extension описания плагина).
 */
public class BGPlugInElement
{
    private final BGPluginBase plugin;
    private final Element element;

    public BGPlugInElement(BGPluginBase plugin, Element element)
    {
        this.plugin = plugin;
        this.element = element;
    }

    public BGPluginBase getPlugin()
    {
        return plugin;
    }

    public Element getElement()
    {
        return element;
    }

    public String getId()
    {
        return plugin.getId();
    }

    public Preferences getSetup()
    {
        return plugin.getSetup();
    }

    public String getResourceString(String key)
    {
        return plugin.getResourceString(key);
    }
}
