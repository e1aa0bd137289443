/*
 * Marshals objects into a DOM node through JAXB, caching one JAXBContext for each ordered list of
 * classes. Each public `marshal` ignores a null object, picks a context for the object's class
 * (plus an extra class if given) and hands off to the private `marshal`. That method sets UTF-8
 * encoding and wraps objects without @XmlRootElement in a JAXBElement before appending them under
 * the node.
 */
package ru.seltevo.common.xml;

import java.beans.Introspector;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Вывод объектов JAXB в DOM.
 */
public class JAXBUtils
{
    /**
     * Concurrent map, so lookups from several threads need no extra locking; entries are never
     * removed.
     */
    private static final Map<String, JAXBContext> contexts = new ConcurrentHashMap<>();

    private static JAXBContext getContext( Class<?>... classes )
        throws JAXBException
    {
        // The key joins class names with ';', so order matters: (String, Integer) gives
        // "java.lang.String;java.lang.Integer;" and a separate context from (Integer, String).
        StringBuilder key = new StringBuilder();
        for( Class<?> clazz : classes )
        {
            key.append( clazz.getName() ).append( ';' );
        }
        JAXBContext result = contexts.get( key.toString() );
        // The check and the put are separate steps, so two threads can both build a context for
        // the same key; the later put overwrites the earlier entry.
        if( result == null )
        {
            result = JAXBContext.newInstance( classes );
            contexts.put( key.toString(), result );
        }
        return result;
    }

    /**
     * Выводит объект дочерним элементом {@code node}; объект без @XmlRootElement - элементом с именем
     * класса (с маленькой буквы).
     */
    public static void marshal( Object object, Node node )
        throws JAXBException
    {
        if( object == null )
        {
            return;
        }
        marshal( object, getContext( object.getClass() ), node );
    }

    /**
     * То же, с дополнительным классом в контексте (тип элементов обобщённого контейнера).
     */
    public static void marshal( Object object, Class<?> clazz, Node node )
        throws JAXBException
    {
        if( object == null )
        {
            return;
        }
        marshal( object, getContext( object.getClass(), clazz ), node );
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void marshal( Object object, JAXBContext context, Node node )
        throws JAXBException
    {
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty( Marshaller.JAXB_ENCODING, "UTF-8" );
        Object element = object;
        // JAXB cannot marshal a bare object that has no root element, so it is wrapped. Class
        // OrderLine becomes element orderLine, while URLInfo stays URLInfo because `decapitalize`
        // leaves names that start with two capitals unchanged.
        if( !object.getClass().isAnnotationPresent( XmlRootElement.class ) )
        {
            element = new JAXBElement( new QName( Introspector.decapitalize( object.getClass().getSimpleName() ) ),
                                       object.getClass(), object );
        }
        // The result is appended as a child of `node`, which must be a node that accepts elements,
        // such as a Document or an Element.
        marshaller.marshal( element, node );
    }
}
