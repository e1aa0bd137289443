/*
 * Builds an ActionData tree from an XML actions file named after a component in the relative
 * actions directory. getActionDataRoot resolves the file, creates a root node, parses the file and
 * passes the document element to fill. fill recurses through group elements and turns service and
 * action elements into leaves.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;

/**
 * Дерево действий компонента из файла действий actions/&lt;компонент&gt;.xml.
 */
public class BGSActionUtils
{
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String ACTIONS_DIR = "actions";

    /**
     * Корень дерева: группы с вложенными сервисами, действиями и подгруппами; пустое имя компонента - ядро.
     */
    public static ActionData getActionDataRoot( String componentName )
        throws BGException
    {
        // A null, blank or "0" name maps to "kernel"; e.g. "0" reads actions/kernel.xml and "abc"
        // reads actions/abc.xml.
        String name = componentName == null || componentName.isBlank() || "0".equals( componentName ) ? "kernel" : componentName;
        File file = new File( ACTIONS_DIR, name + ".xml" );
        // Checked before parsing, so a missing file gives a message with its path instead of a
        // wrapped I/O error.
        if( !file.exists() )
        {
            throw new BGException( "Файл действий не найден: " + file.getPath() );
        }

        ActionData root = new ActionData();
        root.setType( "root" );
        root.setName( name );
        root.setTitle( name );

        try( InputStream in = new FileInputStream( file ) )
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are switched off, so the parser does not
            // load outside content that the file references.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            Document doc = factory.newDocumentBuilder().parse( in );
            fill( root, doc.getDocumentElement() );
        }
        catch( Exception e )
        {
            // Any failure to read or parse, including a feature the parser does not support, is
            // wrapped in BGException.
            throw new BGException( e );
        }

        return root;
    }

    private static void fill( ActionData parent, Element element )
    {
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node node = nodes.item( i );
            // Text, comment and other non-element nodes, such as whitespace between tags, are
            // skipped.
            if( node.getNodeType() != Node.ELEMENT_NODE )
            {
                continue;
            }

            Element child = (Element)node;
            String tag = child.getNodeName();
            // An element with any other tag is skipped together with everything nested in it.
            if( !"group".equals( tag ) && !"service".equals( tag ) && !"action".equals( tag ) )
            {
                continue;
            }

            ActionData data = new ActionData();
            data.setType( tag );
            // getAttribute returns an empty string, not null, when the attribute is missing.
            data.setTitle( child.getAttribute( "title" ) );
            if( "service".equals( tag ) )
            {
                data.setName( child.getAttribute( "name" ) );
                data.setOperation( child.getAttribute( "operation" ) );
            }
            else if( "action".equals( tag ) )
            {
                data.setMask( child.getAttribute( "mask" ) );
            }
            else
            {
                // Only group elements recurse; anything nested inside a service or action element
                // is never read.
                fill( data, child );
            }
            parent.getChildren().add( data );
        }
    }
}
