/*
 * Checks that semicolon-separated pattern=replacement pairs are parsed, applied one after another
 * to a value and printed back as the same text.
 */
package seltevo.billing.server.contract.bean.find;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Преобразование искомого значения: пары "выражение=замена" применяются по порядку.
 */
public class SearchConvertPatternTest
{
    @Test
    public void patternsApplyInOrder()
    {
        SearchConvertPattern[] patterns = SearchConvertPattern.getPatterns( "^8=7;[^0-9]=" );
        // The leading 8 becomes 7 first, then each non-digit is removed by the empty replacement.
        assertEquals( "79001234567", SearchConvertPattern.convert( "8 (900) 123-45-67", patterns ) );
        assertEquals( "^8=7;[^0-9]=", SearchConvertPattern.toString( patterns ) );
        // Blank text yields null, not an empty array.
        assertNull( SearchConvertPattern.getPatterns( " " ) );
    }
}
