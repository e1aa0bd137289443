/*
 * Checks MikrotikApiSession against a router stub that StubHost runs as a separate process. One
 * test adds two address-list entries and reads back only the "blocked" one. It then takes that
 * entry's id from getLastIds, removes the entry by that id and expects an empty print. The other
 * test expects connect to throw when the password differs from the one given to the stub.
 */
package ru.seltevo.bgbilling.kernel.network.mikrotik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.legrange.mikrotik.MikrotikApiException;
import ru.seltevo.bgbilling.kernel.network.sms.StubHost;

/**
 * Сеанс API роутера с заглушкой stubs/MikrotikStub.java.
 */
public class MikrotikApiSessionTest
{
    /**
     * Started once in start and shared by both tests; stop closes it after the last one.
     */
    private static StubHost stub;

    @BeforeAll
    public static void start()
        throws Exception
    {
        // The two extra arguments follow the port on the stub's command line; wrongPassword shows
        // they are the credentials the stub accepts.
        stub = new StubHost( "MikrotikStub.java", "billing", "secret" );
    }

    @AfterAll
    public static void stop()
    {
        stub.close();
    }

    @Test
    public void addAndFindAddress()
        throws Exception
    {
        try( MikrotikApiSession session = new MikrotikApiSession( "127.0.0.1", stub.getPort(), "billing", "secret" ) )
        {
            assertEquals( "success", session.connect() );
            session.doCommand( "/ip/firewall/address-list/add list=blocked address=10.0.0.5 comment=contract_17" );
            session.doCommand( "/ip/firewall/address-list/add list=allowed address=10.0.0.6" );

            String result = session.doCommand( "/ip/firewall/address-list/print where list=blocked" );

            // The assertion expects an id made of "*" and uppercase hex digits, for example "*1A".
            String id = session.getLastIds();
            assertTrue( id.matches( "\\*[0-9A-F]+" ), id );
            assertTrue( result.startsWith( "entity id = " + id + "\n" ) && result.contains( "address=10.0.0.5\n" )
                && !result.contains( "10.0.0.6" ), result );

            session.doCommand( "/ip/firewall/address-list/remove .id=" + id );
            // After the removal, a print that matches nothing yields the empty string.
            assertEquals( "", session.doCommand( "/ip/firewall/address-list/print where list=blocked" ) );
        }
    }

    @Test
    public void wrongPassword()
        throws Exception
    {
        // Not in try-with-resources because connect is expected to throw; disconnect is called by
        // hand afterwards.
        MikrotikApiSession session = new MikrotikApiSession( "127.0.0.1", stub.getPort(), "billing", "wrong" );
        assertThrows( MikrotikApiException.class, session::connect );
        session.disconnect();
    }
}
