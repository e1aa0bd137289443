/*
 * Sends mail through MailMsg to an in-process GreenMail SMTP server and checks both the
 * per-recipient report that sendMessage returns and the messages the server received. Each test
 * writes its SMTP settings into the shared global Setup, and every key in KEYS is cleared after
 * all tests. sendAndReceive also sets an SMTP user and password and registers the same account in
 * GreenMail. badAddress uses a malformed address and expects an error line in the report and
 * nothing delivered.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Письмо через MailMsg на SMTP-сервер GreenMail (mail.smtp.host=127.0.0.1) и чтение его с сервера.
 */
public class MailMsgTest
{
    /**
     * A dynamic port avoids clashes with anything already listening, so the tests read the actual
     * port from the server at run time.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension( ServerSetupTest.SMTP.dynamicPort() );

    /**
     * This array must hold every key a test sets, because reset clears only these keys.
     */
    private static final KernelSetupKeys[] KEYS = { KernelSetupKeys.MAIL_SMTP_HOST, KernelSetupKeys.MAIL_SMTP_PORT,
        KernelSetupKeys.MAIL_FROM_EMAIL, KernelSetupKeys.MAIL_SMTP_USER, KernelSetupKeys.MAIL_SMTP_PSWD };

    @AfterAll
    public static void reset()
    {
        for( KernelSetupKeys key : KEYS )
        {
            Setup.getSetup().set( key.getName(), null );
        }
    }

    @Test
    public void sendAndReceive()
        throws Exception
    {
        Setup setup = Setup.getSetup();
        setup.set( KernelSetupKeys.MAIL_SMTP_HOST.getName(), "127.0.0.1" );
        // The port has to be taken from GreenMail because it is chosen dynamically.
        setup.set( KernelSetupKeys.MAIL_SMTP_PORT.getName(), String.valueOf( greenMail.getSmtp().getPort() ) );
        setup.set( KernelSetupKeys.MAIL_FROM_EMAIL.getName(), "billing@localhost" );
        setup.set( KernelSetupKeys.MAIL_SMTP_USER.getName(), "billing@localhost" );
        setup.set( KernelSetupKeys.MAIL_SMTP_PSWD.getName(), "secret" );
        // The account registered here matches the SMTP user and password set above, so the login
        // succeeds.
        greenMail.setUser( "billing@localhost", "secret" );

        // Recipients are separated by "; ", so two addresses give two report lines and two
        // delivered messages.
        String report = new MailMsg( setup ).sendMessage( new MailData( "alarm" )
            .setRecipients( "admin@localhost; operator@localhost" )
            .setSubject( "Ошибка на сервере" )
            .addTextPart( "text", "Нет соединения с базой" ) );

        // The report has one line per recipient, in list order, joined by "\n". Each line ends
        // with the delivery result.
        assertEquals( "Отправка на \"admin@localhost\" => ОТПРАВЛЕНО\nОтправка на \"operator@localhost\" => ОТПРАВЛЕНО", report );
        MimeMessage[] received = greenMail.getReceivedMessages();
        // Two messages arrive for the one call, one for each recipient.
        assertEquals( 2, received.length );
        assertEquals( "Ошибка на сервере", received[0].getSubject() );
        assertEquals( "billing@localhost", ( (InternetAddress)received[0].getFrom()[0] ).getAddress() );
        // The text part is the first body part of a multipart message, and its content is the
        // plain string that was passed in.
        assertEquals( "Нет соединения с базой", ( (MimeMultipart)received[0].getContent() ).getBodyPart( 0 ).getContent() );
        // The first received message goes to the first address in the list.
        assertEquals( "admin@localhost", received[0].getAllRecipients()[0].toString() );
    }

    @Test
    public void badAddress()
        throws Exception
    {
        Setup setup = Setup.getSetup();
        setup.set( KernelSetupKeys.MAIL_SMTP_HOST.getName(), "127.0.0.1" );
        setup.set( KernelSetupKeys.MAIL_SMTP_PORT.getName(), String.valueOf( greenMail.getSmtp().getPort() ) );
        setup.set( KernelSetupKeys.MAIL_FROM_EMAIL.getName(), "billing@localhost" );

        // The doubled "@" makes the address malformed, so sending to it fails.
        String report = new MailMsg( setup ).sendMessage( new MailData( "alarm" ).setRecipients( "admin@@localhost" )
            .setSubject( "test" ).addTextPart( "text", "text" ) );

        // Only the prefix is checked, because the error text inside the brackets comes from the
        // mail library.
        assertTrue( report.startsWith( "Отправка на \"admin@@localhost\" => ОШИБКА [" ), report );
        // Nothing is delivered when the only recipient is invalid.
        assertEquals( 0, greenMail.getReceivedMessages().length );
    }
}
