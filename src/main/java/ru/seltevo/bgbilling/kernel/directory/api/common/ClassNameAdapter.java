/*
 * JAXB adapter that sends a Class as its fully qualified name and loads it back with
 * Class.forName. null maps to null in both directions.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Передача класса элемента справочника в веб-сервисе по имени класса.
 */
public class ClassNameAdapter
    extends XmlAdapter<String, Class<?>>
{
    @Override
    public Class<?> unmarshal( String name )
        throws Exception
    {
        // An unknown name throws ClassNotFoundException.
        return name == null ? null : Class.forName( name );
    }

    @Override
    public String marshal( Class<?> clazz )
    {
        return clazz == null ? null : clazz.getName();
    }
}
