/*
 * Checks how TariffDetailUtils fills a detail map keyed by TariffDetailKey. Each of two identical
 * passes runs processRequest and then putTariffDetail for one ordinary request (cost type 3) and
 * one take-all request (cost type 7), and the map is read after both passes. A last request with
 * no parameters checks that processRequest leaves costTypeList unset.
 */
package seltevo.billing.server.tariff.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;

/**
 * Детализация тарифа: объёмы одного типа стоимости по двум запросам суммируются, а тип с учётом на
 * весь диапазон берёт полный объём узла один раз и не суммируется.
 */
public class TariffDetailUtilsTest
{
    /**
     * Every request lists 7 in costTypeRangeTakeAllSet, so request(7) builds the take-all case and
     * request(3) the ordinary one; the cost type is set as a response parameter, not a request
     * one.
     */
    private static TariffRequest request( int costType )
    {
        TariffRequest request = new TariffRequest();
        request.setRequestParam( "costTypeRangeTakeAllSet", Set.of( 7 ) );
        request.setResponseParam( "costType", costType );
        return request;
    }

    @Test
    public void sumsAmountsAndKeepsTakeAllOnce()
    {
        Map<TariffDetailKey, TariffDetailValue> detail = new HashMap<>();
        for( int i = 0; i < 2; i++ )
        {
            TariffRequest common = request( 3 );
            TariffDetailUtils.processRequest( common, 10, null, 100, 1.5f, 1000, 2f, 100 );
            TariffDetailUtils.putTariffDetail( detail, common, 10, 0, 0, 0 );

            TariffRequest takeAll = request( 7 );
            TariffDetailUtils.processRequest( takeAll, 10, 5, 100, 1.5f, 1000, 2f, 100 );
            TariffDetailUtils.putTariffDetail( detail, takeAll, 10, 5, 0, 0 );
        }

        TariffDetailValue common = detail.get( new TariffDetailKey( 10, 3, 0 ) );
        // Both passes count here: 200 and 3.0 are twice the single-pass 100 and 1.5.
        assertEquals( 200, common.amount );
        assertEquals( 3.0, common.cost, 1e-6 );

        TariffDetailValue takeAll = detail.get( new TariffDetailKey( 10, 7, 5 ) );
        assertFalse( takeAll.notRangeAll );
        // The expected 1000 and 20.0 are the values of one pass, not two.
        assertEquals( 1000, takeAll.amount );
        assertEquals( 20.0, takeAll.cost, 1e-6 );

        TariffRequest none = new TariffRequest();
        TariffDetailUtils.processRequest( none, 10, null, 100, 1f, 100, 1f, 1 );
        assertEquals( null, none.getResponseParam( "costTypeList" ) );
    }
}
