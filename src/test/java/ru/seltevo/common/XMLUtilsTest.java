/*
 * Builds a DOM with XMLUtils, serializes it to a string, parses it back and queries it with XPath.
 * It also checks the default for a missing attribute and the silent handling of malformed input.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLUtilsTest
{
    @Test
    public void buildSerializeParseSelect()
    {
        Document doc = XMLUtils.newDocument();
        // Called with the document, createElement makes the root. Called with an element, it
        // appends a child, which builds data/list/item twice.
        Element data = XMLUtils.createElement( doc, "data" );
        data.setAttribute( "status", "ok" );
        Element list = XMLUtils.createElement( data, "list" );
        XMLUtils.createElement( list, "item" ).setAttribute( "id", "1" );
        XMLUtils.createElement( list, "item" ).setAttribute( "id", "2" );

        // The queries below run on the re-parsed document, so they also check the serialized text.
        Document parsed = XMLUtils.parseDocument( XMLUtils.serializeToString( doc, false ) );
        assertEquals( 2, XMLUtils.selectElements( parsed, "/data/list/item" ).size() );
        assertEquals( "ok", XMLUtils.selectText( parsed, "/data/@status" ) );
        Element second = XMLUtils.selectElement( parsed, "//item[@id='2']" );
        assertEquals( "2", XMLUtils.getAttribute( second, "id", null ) );
        // A missing attribute yields the default passed in.
        assertEquals( "-", XMLUtils.getAttribute( second, "title", "-" ) );
        // Unclosed markup with ErrorShowType.SILENT yields null instead of an exception.
        assertNull( XMLUtils.parseDocument( new InputSource( new StringReader( "<broken" ) ), XMLUtils.ErrorShowType.SILENT ) );
    }
}
