/*
 * Checks WebStatusChangeRules built from a parameter map whose web.status.change.statuses value is
 * "0,4".
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.common.ParameterMap;

/**
 * Смена статуса из личного кабинета разрешена только между настроенными статусами.
 */
public class WebStatusChangeRulesTest
{
    @Test
    public void onlyConfiguredStatusesChange()
    {
        WebStatusChangeRules rules = new WebStatusChangeRules( new ParameterMap.DefaultParameterMap( Map.of( "web.status.change.statuses", "0,4" ) ) );
        // Both 0 and 4 are listed, so 0 to 4 passes. 3 is not listed and 4 to 4 keeps the same
        // status, so both are refused, and status 3 has no from-date.
        assertTrue( rules.isStatusChangeAllow( 0, 4 ) );
        assertFalse( rules.isStatusChangeAllow( 0, 3 ) );
        assertFalse( rules.isStatusChangeAllow( 4, 4 ) );
        assertNull( rules.getFromStatusChangeDate( 3 ) );
    }
}
