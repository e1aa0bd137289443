/*
 * Starts the SMS gateway stub and writes its URLs and test credentials into the shared Setup. It
 * then sends one message through each of four gateway classes and checks both their replies and
 * what the stub logged. The settings are written in start and reset in stop, so both tests see the
 * stub addresses. SmsAssistent alone is given its URL directly rather than through Setup. The
 * rejection test expects a blank text, empty credentials and an empty API key each to fail, either
 * by an exception or in the gateway reply.
 */
package ru.seltevo.bgbilling.kernel.network.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.network.sms.smsaero.SmsAero;
import ru.seltevo.bgbilling.kernel.network.sms.smsaero.SmsAeroV2;
import ru.seltevo.bgbilling.kernel.network.sms.smsassistent.SmsAssistent;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Отправка SMS через шлюзы, направленные настройками на заглушку stubs/SmsGatewayStub.java.
 */
public class SmsGatewaysTest
{
    private static StubHost stub;
    private static Map<String, String> keys;

    @BeforeAll
    public static void start()
        throws Exception
    {
        stub = new StubHost( "SmsGatewayStub.java" );
        // Map.of has overloads only up to ten pairs and nine are used, so adding more than one
        // setting needs Map.ofEntries. The map is immutable and is reused in stop to reset the
        // same keys.
        keys = Map.of( SmsServicesConstants.SMSAGENT_URL, stub.url( "/sms-agent/v2.0/" ),
            SmsServicesConstants.SMSAERO_URL, stub.url( "/smsaero/send/" ),
            SmsServicesConstants.SMSAERO_LOGIN, "aero", SmsServicesConstants.SMSAERO_PASSWORD, "secret",
            SmsServicesConstants.SMSAERO_SIGN, "BILLING",
            SmsServicesConstants.SMSAERO_V2_URL, stub.url( "/smsaero/v2/sms/send" ),
            SmsServicesConstants.SMSAERO_V2_EMAIL, "aero@example.org", SmsServicesConstants.SMSAERO_V2_API_KEY, "key",
            SmsServicesConstants.SMSAERO_V2_SIGN, "BILLING" );
        Setup setup = Setup.getSetup();
        // Writes into the shared Setup instance, the one passed to both SmsAero constructors
        // below.
        keys.forEach( setup::set );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        // Each key is set back to null so the stub addresses do not outlive this class.
        keys.keySet().forEach( key -> Setup.getSetup().set( key, null ) );
        stub.close();
    }

    @Test
    public void sendThroughEachGateway()
        throws Exception
    {
        // Two recipients in one call; both must show up in the stub log below.
        new SmsAgent( "agent", "secret" ).sendMessage( List.of( "79001112233", "79004445566" ), "Баланс 100 руб.", "BILLING" );
        String aero = new SmsAero( Setup.getSetup() ).sendMsg( "79001112233", "Баланс 100 руб.", null );
        String aeroV2 = new SmsAeroV2( Setup.getSetup() ).sendMsg( "79001112233", "Баланс 100 руб.", null );
        // Returns an int; the test takes any positive value as success, and rejectedRequests
        // expects -1 for empty credentials.
        int assistent = new SmsAssistent( stub.url( "/smsassistent/" ), "assist", "secret", "BILLING" ).send( "79001112233", "Баланс 100 руб." );

        // SmsAero must answer with digits followed by "=accepted", for example "17=accepted".
        assertTrue( aero.matches( "\\d+=accepted" ), aero );
        assertTrue( aeroV2.startsWith( "{\"success\":true" ) && aeroV2.contains( "\"text\":\"Баланс 100 руб.\"" ), aeroV2 );
        assertTrue( assistent > 0 );
        String received = stub.output();
        assertTrue( received.contains( "to=79001112233 from=BILLING text=Баланс 100 руб." ), received );
        assertTrue( received.contains( "to=79004445566 from=BILLING text=Баланс 100 руб." ), received );
        // Five lines with " #": two for the SmsAgent recipients and one each from SmsAero,
        // SmsAeroV2 and SmsAssistent.
        assertEquals( 5, received.lines().filter( l -> l.contains( " #" ) ).count(), received );
    }

    @Test
    public void rejectedRequests()
        throws Exception
    {
        // A text of a single space counts as blank here.
        assertThrows( BGIllegalArgumentException.class, () -> new SmsAgent( "agent", "secret" ).sendMessage( "79001112233", " ", null ) );
        assertEquals( -1, new SmsAssistent( stub.url( "/smsassistent/" ), "", "", "BILLING" ).send( "79001112233", "text" ) );
        // Built with an empty API key and without Setup; the reply must not report success.
        String aeroV2 = new SmsAeroV2( "aero@example.org", "" ).sendMsg( "79001112233", "text", "BILLING", null, null, null );
        assertFalse( aeroV2.contains( "\"success\":true" ), aeroV2 );
    }
}
