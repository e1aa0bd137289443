/*
 * Tests for parameter maps: text is split into Preferences by a given line separator, typed values
 * are read with defaults, keys sharing a numbered prefix are grouped, inherit merges two maps, and
 * toString output is parsed back. Each test builds its input inline and needs no outside state.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;

public class ParameterMapTest
{
    @Test
    public void preferencesParseAndGroup()
    {
        // Lines are split on the separator passed in, here "\r\n". The "# comment" line must not
        // produce a key.
        Preferences setup = new Preferences( "# comment\r\nnas.1.host=10.0.0.1\r\nnas.1.port=1812\r\nnas.2.host=10.0.0.2\r\nflag=1", "\r\n" );
        assertNull( setup.get( "# comment", null ) );
        assertEquals( true, setup.getBoolean( "flag", false ) );
        // Keys that start with "nas." and continue with a number are grouped by that number. Group
        // 1 holds host and port, group 2 only host, so there are two groups.
        SortedMap<Integer, ParameterMap> nas = setup.subIndexed( "nas." );
        assertEquals( 2, nas.size() );
        assertEquals( 1812, nas.get( 1 ).getInt( "port", 0 ) );
        assertEquals( "10.0.0.2", nas.get( 2 ).get( "host", null ) );
    }

    @Test
    public void inheritedValuesOverride()
    {
        ParameterMap base = new ParameterMap.DefaultParameterMap( Map.of( "a", "1", "b", "2" ) );
        // Keys from the argument win over the base. b becomes "3", a stays "1", and the merged map
        // still has two keys.
        ParameterMap result = base.inherit( new ParameterMap.DefaultParameterMap( Map.of( "b", "3" ) ) );
        assertEquals( "1", result.get( "a" ) );
        assertEquals( "3", result.get( "b" ) );
        assertEquals( 2, result.entrySet().size() );
    }

    @Test
    public void preferencesTextRoundTrip()
    {
        Preferences modeData = new Preferences( "autopayment.mode.week.day=2", "\n" );
        modeData.set( "autopayment.mode.week.sum", "150" );
        // Text from toString has to parse back with the same separator. Both the value given to
        // the constructor and the one added through set must survive.
        Preferences restored = new Preferences( modeData.toString(), "\n" );
        assertEquals( 2, restored.getInt( "autopayment.mode.week.day", 0 ) );
        assertEquals( "150", restored.get( "autopayment.mode.week.sum" ) );
    }
}
