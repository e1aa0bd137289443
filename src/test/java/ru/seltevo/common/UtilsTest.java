/*
 * Tests for the list and number helpers: group masks, schedule values packed with an offset,
 * lenient parsing, normalization of e-mail and phone numbers, and the text form of the digest.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

public class UtilsTest
{
    @Test
    public void groupMaskRoundTrip()
    {
        // Group ids map straight to bit numbers. 1 and 3 set bits 1 and 3, which is 0b1010, and
        // the mask unpacks back to "1,3".
        long mask = Utils.enumToMask( "1,3" );
        assertEquals( 0b1010L, mask );
        assertEquals( "1,3", Utils.maskToEnum( mask ) );
        assertEquals( List.of( 1, 3 ), Utils.toIntegerList( Utils.maskToEnum( mask ) ) );
    }

    @Test
    public void scheduleValuesPackWithOffset()
    {
        // With offset 1 the value n sets bit n-1. 1, 3 and 4 give bits 0, 2 and 3, which is
        // 0b1101. The range "3-4" is expanded and comes back as separate values.
        long months = Utils.packValues( Utils.toList( "1,3-4" ), 1 );
        assertEquals( 0b1101L, months );
        assertEquals( "1,3,4", Utils.unpackValues( months, 1 ) );
        // "*" packs to an empty mask, and an empty mask unpacks to "*".
        assertEquals( 0L, Utils.packValues( Utils.toList( "*" ), 0 ) );
        assertEquals( "*", Utils.unpackValues( 0, 0 ) );
    }

    @Test
    public void parsingSkipsBadValues()
    {
        // The token "x" is dropped rather than failing the call, and both the comma and the
        // semicolon act as separators.
        assertEquals( List.of( 1, 2 ), Utils.toIntegerList( "1, x;2" ) );
        assertEquals( -1, Utils.parseInt( "abc", -1 ) );
        assertNull( Utils.normalizeEmail( "no-mail" ) );
        // Everything but the digits is stripped, so the plus sign, spaces, brackets and dashes all
        // go.
        assertEquals( "79001234567", Utils.normalizePhone( "+7 (900) 123-45-67" ) );
    }

    @Test
    public void digestIsUpperHexMd5()
    {
        // The expected value is 32 hex digits in upper case.
        assertEquals( "900150983CD24FB0D6963F7D28E17F72", Utils.getDigest( "abc", "UTF-8" ) );
    }
}
