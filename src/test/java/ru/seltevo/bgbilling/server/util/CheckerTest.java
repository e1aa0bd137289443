/*
 * Runs Checker.main with the global Setup cleared and SMTP pointed at an in-process GreenMail
 * server, after inserting a contract with del=1 and a test title. It expects exactly one mail with
 * the given subject whose first body part lists that contract. Finally deletes the contract and
 * restores the port property and Setup.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Программа проверки договоров (свой main, общие настройки не заданы): отчёт приходит письмом на SMTP-сервер.
 */
public class CheckerTest
{
    /**
     * A dynamic port avoids clashes with a running mail server; the actual port is read below.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension( ServerSetupTest.SMTP.dynamicPort() );

    @Test
    public void reportMailedWithoutServerSetup()
        throws Exception
    {
        Setup previous = Setup.getSetup();
        Setup.setSetup( null );
        // The port is handed over through a system property that is cleared in finally.
        System.setProperty( "mail.smtp.port", String.valueOf( greenMail.getSmtp().getPort() ) );
        try( Connection con = DriverManager.getConnection( "jdbc:mariadb://127.0.0.1:3306/billing", "root", "" ); Statement st = con.createStatement() )
        {
            // The row Checker is expected to report; with auto-commit on, it is visible to
            // Checker's own connection.
            st.executeUpdate( "INSERT INTO contract SET title='CHK990021', del=1" );
            try
            {
                Checker.main( new String[0] );

                MimeMessage[] received = greenMail.getReceivedMessages();
                assertEquals( 1, received.length );
                assertEquals( "BILLING CHECKER", received[0].getSubject() );
                // The message is multipart, and the report text is its first part.
                String text = (String)( (MimeMultipart)received[0].getContent() ).getBodyPart( 0 ).getContent();
                // Expects the title right after a closing parenthesis; on failure the whole text
                // is shown.
                assertTrue( text.contains( ") CHK990021" ), text );
            }
            finally
            {
                st.executeUpdate( "DELETE FROM contract WHERE title='CHK990021'" );
                System.clearProperty( "mail.smtp.port" );
                Setup.setSetup( previous );
            }
        }
    }
}
