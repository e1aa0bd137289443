/*
 * Checks that MailConfigDefaultHandler.applyMailConfig rewrites a mail's subject and its "text"
 * part according to a MailConfig. In CUSTOM modes the subject is replaced, and the text is rebuilt
 * from a pattern whose placeholders take the recipients, the original text and the mail key. A
 * default MailConfig leaves both the subject and the text unchanged.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskContractCleaner;

/**
 * Настройка письма: своя тема и шаблон текста с подстановкой исходного текста и свойств письма.
 */
public class MailConfigDefaultHandlerTest
{
    @Test
    public void customSubjectAndPattern()
        throws Exception
    {
        MailTaskContractCleaner mail = new MailTaskContractCleaner();
        mail.setRecipients( "admin@example.org" ).setSubject( "These contracts were deleted!" );
        mail.addTextPart( "text", "1, 2, 3" );

        MailConfig config = new MailConfig()
            .setSubjectMode( MailConfig.SubjectMode.CUSTOM )
            .setSubjectCustom( "Удалены договоры" )
            .setPatternMode( MailConfig.PatternMode.CUSTOM )
            .setPatternCustom( "Для ${recipients}: ${text} [${mailKey}]" );

        new MailConfigDefaultHandler().applyMailConfig( mail, config );

        assertEquals( "Удалены договоры", mail.getSubject() );
        // The mail key "task.contract.cleaner" is never set in the test; it comes from the mail
        // class itself.
        assertEquals( "Для admin@example.org: 1, 2, 3 [task.contract.cleaner]", mail.getMimeBodyPart( "text" ).getContent() );
    }

    @Test
    public void defaultModesKeepMail()
        throws Exception
    {
        MailTaskContractCleaner mail = new MailTaskContractCleaner();
        mail.setSubject( "s" );
        mail.addTextPart( "text", "t" );

        // A freshly built MailConfig has modes that keep the subject and text that were already
        // set.
        new MailConfigDefaultHandler().applyMailConfig( mail, new MailConfig() );

        assertEquals( "s", mail.getSubject() );
        assertEquals( "t", mail.getMimeBodyPart( "text" ).getContent() );
    }
}
