/*
 * Static helpers over the JDK DOM, XPath and transformer APIs: they parse text or bytes into a
 * Document, query it with XPath, build elements and serialise a node back to text. Parsers and
 * XPath evaluators are kept one per thread because these JDK objects are not thread-safe, and each
 * parse resets its builder first. An ErrorShowType decides whether a parse error is logged,
 * silently turned into null or thrown as BGRuntimeException. XPath errors are always rethrown
 * unchecked. The select helpers accept a null node and return null or an empty list, so they can
 * be chained on optional results.
 */
package ru.seltevo.common;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.model.Page;

/**
 * Работа с DOM: создание и разбор документов, XPath-выборки, сериализация.
 */
public class XMLUtils
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Что делать с ошибкой разбора документа.
     */
    public enum ErrorShowType
    {
        /** записать в журнал и вернуть null */
        LOG,
        /** молча вернуть null */
        SILENT,
        /** бросить исключение */
        EXCEPTION
    }

    /**
     * Turns on secure processing and turns off external general and parameter entities, external
     * DTD loading and XInclude. Namespace awareness is off.
     */
    private static final ThreadLocal<DocumentBuilder> builders = ThreadLocal.withInitial( () -> {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( false );
            factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            factory.setXIncludeAware( false );
            return factory.newDocumentBuilder();
        }
        catch( ParserConfigurationException ex )
        {
            // A configuration failure surfaces as BGRuntimeException on the first get() in a
            // thread.
            throw new BGRuntimeException( ex );
        }
    } );

    /**
     * XPath objects are not thread-safe either, hence one per thread.
     */
    private static final ThreadLocal<XPath> xpaths = ThreadLocal.withInitial( () -> XPathFactory.newInstance().newXPath() );

    public static Document newDocument()
    {
        return builders.get().newDocument();
    }

    public static Document parseDocument( InputSource source )
    {
        return parseDocument( source, ErrorShowType.LOG );
    }

    public static Document parseDocument( InputSource source, ErrorShowType errorShowType )
    {
        try
        {
            DocumentBuilder builder = builders.get();
            // reset clears handlers and state left by an earlier parse on this thread before the
            // new handler is installed.
            builder.reset();
            // ошибки разбора - только исключением, без вывода парсером в stderr
            builder.setErrorHandler( new DefaultHandler()
            {
                @Override
                public void error( SAXParseException ex )
                    throws SAXException
                {
                    // Rethrowing makes recoverable errors abort the parse too, not just fatal
                    // ones, so both reach the catch below. Warnings fall to DefaultHandler, which
                    // ignores them.
                    throw ex;
                }

                @Override
                public void fatalError( SAXParseException ex )
                    throws SAXException
                {
                    throw ex;
                }
            } );
            return builder.parse( source );
        }
        catch( Exception ex )
        {
            // Every exception takes this path, I/O errors from the source included. Only EXCEPTION
            // escapes; LOG and SILENT both return null.
            switch( errorShowType )
            {
                case EXCEPTION:
                    throw new BGRuntimeException( "Ошибка разбора XML: " + ex.getMessage(), ex );
                case LOG:
                    logger.error( ex.getMessage(), ex );
                    break;
                default:
                    break;
            }
            return null;
        }
    }

    public static Document parseDocument( String xml )
    {
        // Null text returns null without logging. Parse failures follow the LOG policy.
        return xml == null ? null : parseDocument( new InputSource( new StringReader( xml ) ) );
    }

    public static Document parseDocument( byte[] data )
    {
        // The bytes are passed as a stream, so the parser detects the encoding from the XML
        // declaration or byte order mark.
        return data == null ? null : parseDocument( new InputSource( new ByteArrayInputStream( data ) ) );
    }

    // XPath

    private static Object evaluate( Node node, String expression, javax.xml.namespace.QName type )
    {
        // A null context gives null instead of an exception, so the select helpers can run on an
        // absent node.
        if( node == null )
        {
            return null;
        }
        try
        {
            return xpaths.get().evaluate( expression, node, type );
        }
        catch( XPathExpressionException ex )
        {
            // Both bad syntax and evaluation failures end here as unchecked exceptions, with the
            // expression in the message.
            throw new BGRuntimeException( "Ошибка XPath " + expression + ": " + ex.getMessage(), ex );
        }
    }

    public static Node selectNode( Node node, String expression )
    {
        // NODE yields the first match in document order, or null when nothing matches.
        return (Node)evaluate( node, expression, XPathConstants.NODE );
    }

    public static Element selectElement( Node node, String expression )
    {
        Node result = selectNode( node, expression );
        // A match on an attribute or text node gives null here; selectNode returns those.
        return result instanceof Element ? (Element)result : null;
    }

    public static List<Element> selectElements( Node node, String expression )
    {
        List<Element> result = new ArrayList<>();
        NodeList list = (NodeList)evaluate( node, expression, XPathConstants.NODESET );
        if( list != null )
        {
            for( int i = 0; i < list.getLength(); i++ )
            {
                // Non-element matches such as attributes or text are dropped, and a null context
                // gives an empty list.
                if( list.item( i ) instanceof Element )
                {
                    result.add( (Element)list.item( i ) );
                }
            }
        }
        return result;
    }

    /**
     * Текст узла по выражению; null, если узла нет.
     */
    public static String selectText( Node node, String expression )
    {
        Node result = selectNode( node, expression );
        // getTextContent joins all descendant text, so "<a>x<b>y</b></a>" gives "xy". A present
        // but empty element gives "" rather than null.
        return result == null ? null : result.getTextContent();
    }

    public static String selectText( Node node, String expression, String def )
    {
        String result = selectText( node, expression );
        // def is used only when the node is missing, not when its text is empty.
        return result == null ? def : result;
    }

    /**
     * Первый дочерний (на любой глубине) элемент с именем {@code name}.
     */
    public static Element getElement( Node node, String name )
    {
        NodeList list;
        // getElementsByTagName searches descendants in document order and skips the node itself.
        // Any other node kind gives null.
        if( node instanceof Document )
        {
            list = ((Document)node).getElementsByTagName( name );
        }
        else if( node instanceof Element )
        {
            list = ((Element)node).getElementsByTagName( name );
        }
        else
        {
            return null;
        }
        // The cast holds because getElementsByTagName returns only elements.
        return list.getLength() > 0 ? (Element)list.item( 0 ) : null;
    }

    /**
     * Элементы из списка узлов (прочие узлы пропускаются).
     */
    public static List<Element> elements( NodeList nodeList )
    {
        List<Element> result = new ArrayList<>();
        // nodeList must not be null, unlike the select helpers' context.
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            if( nodeList.item( i ) instanceof Element )
            {
                result.add( (Element)nodeList.item( i ) );
            }
        }
        return result;
    }

    public static String getAttribute( Element element, String name )
    {
        return getAttribute( element, name, null );
    }

    /**
     * Значение атрибута; {@code def}, если атрибута нет.
     */
    public static String getAttribute( Element element, String name, String def )
    {
        // hasAttribute tells a missing attribute apart from an empty one, which
        // element.getAttribute alone would return as "" in both cases.
        if( element == null || !element.hasAttribute( name ) )
        {
            return def;
        }
        return element.getAttribute( name );
    }

    // создание

    public static Element createElement( Node parent, String name )
    {
        // A Document has no owner document, so it is used directly. The new element is appended as
        // the last child.
        Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        Element result = doc.createElement( name );
        parent.appendChild( result );
        return result;
    }

    public static Text createTextNode( Node parent, String text )
    {
        Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        // Null text becomes an empty text node.
        Text result = doc.createTextNode( text == null ? "" : text );
        parent.appendChild( result );
        return result;
    }

    /**
     * Элемент {@code name} со списком: по элементу {@code item} на объект, атрибуты - значения
     * свойств {@code fields} (через геттеры класса {@code clazz}).
     */
    public static Element createListElement( Element parent, String name, Collection<?> list, Class<?> clazz,
                                             String[] fields )
    {
        Element result = createElement( parent, name );
        // Getters are resolved once before the loop, so a missing property fails even for an empty
        // or null list.
        Method[] getters = new Method[fields.length];
        for( int i = 0; i < fields.length; i++ )
        {
            String field = fields[i];
            // Property "active" is looked up as getActive, then as isActive. Only the first letter
            // is upper-cased.
            String suffix = Character.toUpperCase( field.charAt( 0 ) ) + field.substring( 1 );
            try
            {
                getters[i] = clazz.getMethod( "get" + suffix );
            }
            catch( NoSuchMethodException ex )
            {
                try
                {
                    getters[i] = clazz.getMethod( "is" + suffix );
                }
                catch( NoSuchMethodException ex2 )
                {
                    throw new BGRuntimeException( "Нет свойства " + field + " у " + clazz.getName(), ex2 );
                }
            }
        }
        if( list != null )
        {
            for( Object object : list )
            {
                // Adds one "item" child per object, in iteration order.
                Element item = createElement( result, "item" );
                for( int i = 0; i < fields.length; i++ )
                {
                    try
                    {
                        Object value = getters[i].invoke( object );
                        // A null value becomes an empty attribute. Other values go through
                        // String.valueOf, so a Boolean gives "true".
                        item.setAttribute( fields[i], value == null ? "" : String.valueOf( value ) );
                    }
                    catch( ReflectiveOperationException ex )
                    {
                        // Invocation failures, including exceptions thrown by the getter itself,
                        // are rethrown unchecked.
                        throw new BGRuntimeException( ex );
                    }
                }
            }
        }
        return result;
    }

    public static void setPageAttribute( Element element, Page page )
    {
        if( page == null )
        {
            // Without a page, no paging attributes are written.
            return;
        }
        element.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
        element.setAttribute( "pageSize", String.valueOf( page.getPageSize() ) );
        element.setAttribute( "pageCount", String.valueOf( page.getPageCount() ) );
        element.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
    }

    // сериализация

    /**
     * Свойства вывода трансформера: кодировка, отступы, XML-декларация.
     */
    public static Properties getSerializeProperties( String encoding, boolean indent, boolean declaration )
    {
        Properties result = new Properties();
        result.setProperty( OutputKeys.METHOD, "xml" );
        // A null encoding means UTF-8.
        result.setProperty( OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding );
        result.setProperty( OutputKeys.INDENT, indent ? "yes" : "no" );
        if( indent )
        {
            // Sets a two-space indent through the Apache output key that the JDK's built-in
            // transformer reads.
            result.setProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
        }
        // The flag is inverted: declaration = true maps to OMIT_XML_DECLARATION = "no".
        result.setProperty( OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes" );
        return result;
    }

    public static void serialize( Node node, Result result, Properties properties )
        throws TransformerException
    {
        // A new factory and transformer on each call means nothing is shared between threads.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        if( properties != null )
        {
            // Null properties leave the transformer's defaults in place.
            transformer.setOutputProperties( properties );
        }
        transformer.transform( new DOMSource( node ), result );
    }

    public static void serialize( Node node, OutputStream os, String encoding )
        throws TransformerException
    {
        // Writes bytes with an XML declaration and no indent, in the given encoding, or UTF-8 when
        // it is null.
        serialize( node, new StreamResult( os ), getSerializeProperties( encoding, false, true ) );
    }

    public static String serializeToString( Node node, boolean indent )
    {
        StringWriter writer = new StringWriter();
        try
        {
            serialize( node, new StreamResult( writer ),
                       getSerializeProperties( StandardCharsets.UTF_8.name(), indent, node instanceof Document ) );
        }
        catch( TransformerException ex )
        {
            // Checked transformer errors become unchecked here, unlike the serialize overloads,
            // which let TransformerException propagate.
            throw new BGRuntimeException( ex );
        }
        return writer.toString();
    }
}
