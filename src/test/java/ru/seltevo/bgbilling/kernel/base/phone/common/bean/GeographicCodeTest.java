/*
 * Checks two things about phone codes. First, parsePrefixes in compact mode keeps a wide range as
 * a single code made of the common prefix plus a bracketed range, and GeographicCode.getPrefix
 * returns the part before the bracket. Second, CostMapItem.findCode walks a tree of codes and
 * returns only a node whose code matches exactly.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager;

/**
 * Коды: широкий диапазон при сжатом импорте остаётся одним кодом с неизменным префиксом; поиск
 * кода в дереве карты стоимости идёт по префиксам.
 */
public class GeographicCodeTest
{
    @Test
    public void compactRangePrefix()
        throws Exception
    {
        // Worked example: "7495" and the range "1200-1299" share the digits "12", so the result is
        // "749512" followed by "(00-99)".
        List<String> codes = GeographicCodeManager.parsePrefixes( "7495 1200-1299", true );
        assertEquals( List.of( "749512(00-99)" ), codes );
        assertEquals( "749512", new GeographicCode().setCode( codes.get( 0 ) ).getPrefix() );
    }

    @Test
    public void findCodeInCostMapTree()
    {
        CostMapItem root = new CostMapItem().setCode( "" );
        CostMapItem moscow = new CostMapItem().setCode( "7495" );
        CostMapItem center = new CostMapItem().setCode( "749512" );
        root.addChild( new CostMapItem().setCode( "7812" ) );
        root.addChild( moscow );
        moscow.addChild( center );

        assertSame( center, root.findCode( "749512" ) );
        // "74951" falls between "7495" and "749512", but no node has exactly that code, so the
        // search returns null.
        assertNull( root.findCode( "74951" ) );
    }
}
