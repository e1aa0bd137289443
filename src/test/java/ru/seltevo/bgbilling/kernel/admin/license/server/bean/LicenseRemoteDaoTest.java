/*
 * Starts a stub license server through StubHost that refuses every request, and points the global
 * Setup's license URL, product id and contract password keys at it. The tests then check how
 * LicenseRemoteDao reports the refusal. With a contract title, list throws a BGException carrying
 * the HTTP status and the server's message, while getLicenseText returns that message as plain
 * text. Without a title, list returns an empty list and getLicenseText throws. The keys are set
 * once before all tests and cleared after all of them.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.sms.StubHost;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Сервер лицензий - заглушка stubs/LicenseServerStub.java, которая отказывает на любой запрос.
 */
public class LicenseRemoteDaoTest
{
    /**
     * Shared by both tests: it is started once before them and closed after them.
     */
    private static StubHost stub;

    @BeforeAll
    public static void start()
        throws Exception
    {
        stub = new StubHost( "LicenseServerStub.java" );
        Setup setup = Setup.getSetup();
        setup.set( KernelSetupKeys.LICENSE_SERVER_URL.getName(), stub.url( "/license" ) );
        setup.set( KernelSetupKeys.LICENSE_PRODUCT_ID.getName(), "17" );
        setup.set( KernelSetupKeys.LICENSE_CONTRACT_PASSWORD.getName(), "secret" );
    }

    @AfterAll
    public static void stop()
    {
        for( KernelSetupKeys key : new KernelSetupKeys[] { KernelSetupKeys.LICENSE_SERVER_URL, KernelSetupKeys.LICENSE_PRODUCT_ID,
            KernelSetupKeys.LICENSE_CONTRACT_PASSWORD, KernelSetupKeys.LICENSE_CONTRACT_TITLE } )
        {
            // Setting each key to null clears it, including the contract title that the individual
            // tests set.
            Setup.getSetup().set( key.getName(), null );
        }
        stub.close();
    }

    @Test
    public void serverRefuses()
        throws Exception
    {
        // Each test sets or clears the title itself, because the order in which the tests run is
        // not fixed.
        Setup.getSetup().set( KernelSetupKeys.LICENSE_CONTRACT_TITLE.getName(), "operator" );

        BGException e = assertThrows( BGException.class, () -> new LicenseRemoteDao().list() );
        // The exception message has to contain the status 403 and end with "-> " followed by the
        // server's refusal text.
        assertTrue( e.getMessage().contains( "403" ) && e.getMessage().endsWith( "-> licence refused: no licence is issued for operator" ), e.getMessage() );
        // For license text the same refusal comes back as the returned string rather than as an
        // exception.
        assertEquals( "licence refused: no licence is issued for operator", new LicenseRemoteDao().getLicenseText( 5 ) );
        // The stub's output logs each request with its path, query and status, which shows
        // getLicenseText actually reached the server.
        assertTrue( stub.output().contains( "/license?action=licenseText -> 403" ), stub.output() );
    }

    @Test
    public void noContractTitle()
        throws Exception
    {
        Setup.getSetup().set( KernelSetupKeys.LICENSE_CONTRACT_TITLE.getName(), null );

        // Without a contract title, list yields an empty result instead of an error.
        assertTrue( new LicenseRemoteDao().list().isEmpty() );
        assertThrows( BGException.class, () -> new LicenseRemoteDao().getLicenseText( 5 ) );
    }
}
