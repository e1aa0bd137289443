/*
 * Script bean that adds a name. toString returns that name instead of the title, so the library
 * displays by name.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Библиотека скриптов; подключается в скрипты по имени.
 */
public class ScriptLibrary
    extends Script<ScriptLibrary>
{
    private String name;

    @XmlAttribute
    public String getName()
    {
        return name;
    }

    public ScriptLibrary setName( String name )
    {
        this.name = name;
        return this;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
