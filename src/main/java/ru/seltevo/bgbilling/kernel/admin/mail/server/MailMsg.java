/*
 * Sends e-mail through jakarta.mail using SMTP settings read from the Preferences passed to the
 * constructor. The constructor builds one Session and one MimeMessage with sender and date, and
 * every sendMessage overload reuses that message. The MailData overload resolves a MailConfig from
 * the data class's package, runs the template handler and an optional dynamically loaded handler,
 * and sets sender and reply-to. It then delegates to the Multipart overload. That overload sends
 * one message per recipient token and returns a status report. Each public method pushes the
 * "mail" logging context and pops it in finally.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigAbstractHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigCache;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.admin.mail.server.handler.MailConfigDefaultHandler;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;

/**
 * Класс для отправки писем на основе имени пользователя и пароля.
 */
public class MailMsg
    extends BGLogger
{
    /**
     * Charset from MAIL_ENCODING. It is used for the sender name, the plain text part and the
     * subject.
     */
    private String encoding;
    /**
     * Single message shared by all calls on this instance. Subject, content and recipients are
     * overwritten on every send. A From or Reply-To set through the MailData overload stays on the
     * message for later calls.
     */
    private MimeMessage msg;
    /**
     * Kept so the MailData overload can fall back to the configured sender name.
     */
    private Preferences setup;

    /**
     * Конструктор инициализации для отправки почтовых сообщений.
     */
    public MailMsg(Preferences setup) throws BGException
    {
        this.setup = setup;

        try
        {
            BGNestedContext.push("mail");

            String fromAddress = setup.get(KernelSetupKeys.MAIL_FROM_EMAIL);
            String fromName = setup.get(KernelSetupKeys.MAIL_FROM_NAME);
            encoding = setup.get(KernelSetupKeys.MAIL_ENCODING);
            String user = setup.get(KernelSetupKeys.MAIL_SMTP_USER);
            String pswd = setup.get(KernelSetupKeys.MAIL_SMTP_PSWD);
            // Without a sender address, construction fails with BGException, so no instance exists
            // that could send.
            if(fromAddress == null)
            {
                getLogger().error("Not set parameter: " + KernelSetupKeys.MAIL_FROM_EMAIL.getName());
                throw new BGException("Not set parameter: " + KernelSetupKeys.MAIL_FROM_EMAIL.getName());
            }

            Properties props = new Properties();

            // Properties rejects null values, so each of these setup keys must yield a value here.
            props.setProperty(KernelSetupKeys.MAIL_DEBUG.getName(), setup.get(KernelSetupKeys.MAIL_DEBUG));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_HOST.getName(), setup.get(KernelSetupKeys.MAIL_SMTP_HOST));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_PORT.getName(), setup.get(KernelSetupKeys.MAIL_SMTP_PORT));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_LOCALHOST.getName(), setup.get(KernelSetupKeys.MAIL_SMTP_LOCALHOST));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_STARTTLS_ENABLE.getName(), setup.get(KernelSetupKeys.MAIL_SMTP_STARTTLS_ENABLE));

            // Extra session properties come from setup entries under "mail.properties.". They are
            // copied as returned after the fixed keys.
            for(Map.Entry<String, String> entry : setup.sub("mail.properties.").entrySet())
            {
                props.put(entry.getKey(), entry.getValue());
            }

            Authenticator authenticator = null;
            // Authentication is switched on only when both user and password are non-blank. In
            // that case the auth flag is set to its default value and the submitter to the user
            // name. Otherwise the session gets a null authenticator.
            if( Utils.notBlankString( user ) && Utils.notBlankString( pswd ) )
            {
                authenticator = new Authenticator( user, pswd );
                props.setProperty(KernelSetupKeys.MAIL_SMTP_AUTH.getName(), KernelSetupKeys.MAIL_SMTP_AUTH.getDefaultValue());
                props.setProperty("mail.smtp.submitter", authenticator.getPasswordAuthentication().getUserName());
            }

            Session session = Session.getInstance(props, authenticator);
            msg = new MimeMessage(session);
            // If setting the sender or date fails, the error is only logged, and the instance is
            // still created with that message.
            try
            {
                msg.setFrom(new InternetAddress(fromAddress, fromName, encoding));
                msg.setSentDate(new Date());
            }
            catch(Exception ex)
            {
                logError("error init MimeMessage", ex);
            }
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * Отправить почтовое сообщение.
     *
     * @param recipients почтовые адреса через разделитель.
     * @param subject заголовок сообщения
     * @param text текст письма
     * @throws BGException
     * @deprecated
     */
    @Deprecated
    public void sendMessage(String recipients, String subject, String text)
        throws BGException
    {
        //используем вложенный контекст для логгирования с префиксом mail
        BGNestedContext.push("mail");
        // Wraps the text into a one-part multipart in the configured charset. The logging context
        // is popped before the call to the Multipart overload, which pushes its own.
        Multipart multipart = new MimeMultipart();
        try
        {
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setText(text, encoding);
            multipart.addBodyPart(mimeBodyPart);
        }
        catch(MessagingException e)
        {
            throw new BGException("error send message", e);
        }
        finally
        {
            BGNestedContext.pop();
        }

        sendMessage(recipients, subject, multipart);
    }

    /**
     * Послать сообщение на основе МОДЕЛИ MailData.
     * @param mailData
     */
    public String sendMessage(MailData mailData)
        throws BGException
    {
        //используем вложенный контекст для логгирования с префиксом mail
        try
        {
            BGNestedContext.push("mail");

            //определяем ComponentId отправителя письма
            String componentId = null;
            String mailDataClassName = mailData.getClass().getName();
            // The component id comes from the data class's package. Kernel mail classes give
            // "kernel", module classes give the module segment, plugin classes give the plugin
            // prefix, and bean classes give "none". Any other package leaves it null. If a module
            // or plugin name does not fit the regex, replaceAll returns it unchanged, so the whole
            // class name becomes the id.
            if(mailDataClassName.startsWith("ru.seltevo.bgbilling.kernel.admin.mail.server.mail"))
            {
                componentId = "kernel";
            }
            else if(mailDataClassName.startsWith("ru.seltevo.bgbilling.modules."))
            {
                // The module name is taken from the package of the mail class. For example, for
                // "ru.seltevo.bgbilling.modules.inet.server.mail.MailX" the result is "inet".
                componentId = mailDataClassName.replaceAll("^ru\\.seltevo\\.bgbilling\\.modules\\.([^.]+)\\.server\\.mail\\..+$", "$1");
            }
            else if(mailDataClassName.startsWith("ru.seltevo.bgbilling.plugins."))
            {
                // Keeps the full plugin prefix, not just the short name. For example,
                // "ru.seltevo.bgbilling.plugins.x.server.mail.MailX" becomes
                // "ru.seltevo.bgbilling.plugins.x".
                componentId = mailDataClassName.replaceAll("^(ru\\.seltevo\\.bgbilling\\.plugins\\.[^.]+)\\.server\\.mail\\..+$", "$1");
            }
            else if(mailDataClassName.startsWith("ru.seltevo.bgbilling.kernel.admin.mail.server.bean"))
            {
                componentId = "none";
            }

            //применяем обработчик из настройки
            MailConfig mailConfig = new MailConfigCache().getMailConfig(componentId, mailData.getModuleId(), mailData.getMailKey());
            if (mailConfig != null)
            {
                // The "default" component's config with key "default" for the same module supplies
                // this config's defaults. Its custom pattern and custom handler become this
                // config's default pattern and default handler.
                MailConfig defaultMailConfig = new MailConfigCache().getMailConfig("default", mailData.getModuleId(), "default");
                if (defaultMailConfig != null)
                {
                    mailConfig.setPatternDefault(defaultMailConfig.getPatternCustom());
                    mailConfig.setHandlerDefault(defaultMailConfig.getHandlerCustom());
                }

                //сначала с помощью шаблона формируем текст
                MailConfigDefaultHandler mailConfigDefaultHandler = new MailConfigDefaultHandler();
                // The template step runs first whenever a config exists, so any extra handler sees
                // the text it produced.
                mailConfigDefaultHandler.applyMailConfig(mailData, mailConfig);

                //затем применяем дополнительную обработку письма согласно указанному обработчику
                String handlerClassName = null;
                // The handler name is chosen by mode. DEFAULT uses handlerDefault and CUSTOM uses
                // handlerCustom. A blank name or any other mode means no extra handler. For
                // example, CUSTOM with a blank custom handler runs nothing, and the default
                // handler is not tried instead.
                if (mailConfig.getHandlerMode() == MailConfig.HandlerMode.DEFAULT)
                {
                    if (Utils.notBlankString(mailConfig.getHandlerDefault()))
                    {
                        handlerClassName = mailConfig.getHandlerDefault();
                    }
                }
                else if (mailConfig.getHandlerMode() == MailConfig.HandlerMode.CUSTOM)
                {
                    if (Utils.notBlankString(mailConfig.getHandlerCustom()))
                    {
                        handlerClassName = mailConfig.getHandlerCustom();
                    }
                }
                if (handlerClassName != null)
                {
                    // The handler receives the resolved mailConfig for this message.
                    DynamicClassManager.getInstance().newInstance(MailConfigAbstractHandler.class, handlerClassName).applyMailConfig(mailData, mailConfig);
                }
            }

            // Overrides the sender on the shared message. When the data has no sender name, the
            // name falls back to MAIL_FROM_NAME. A failure is logged, and the send goes on with
            // the previous sender.
            if (mailData.getFromAddress() != null) {
                // адрес отправителя
                String fromAddress = mailData.getFromAddress();
                // имя пользователя отправителя
                String fromName = Optional.ofNullable(mailData.getFromName()).orElse(setup.get(KernelSetupKeys.MAIL_FROM_NAME));
                try
                {
                    msg.setFrom(new InternetAddress(fromAddress, fromName, encoding));
                }
                catch (Exception ex)
                {
                    logError(ex);
                }
            }

            // Sets Reply-To on the shared message. It stays there for later sends through this
            // instance.
            if (mailData.getReplyTo() != null)
            {
                try
                {
                    msg.setReplyTo(mailData.getReplyTo());
                }
                catch(Exception ex)
                {
                    logError(ex);
                }
            }

            // Recipients, subject and body come from mailData after the handlers may have changed
            // them.
            return sendMessage(mailData.getRecipients(), mailData.getSubject(), mailData.getMultipart());
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * Послать сообщение на основе Multipart.
     * @param multipart
     * @return
     * @throws BGException
     */
    public String sendMessage(String recipients, String subject, Multipart multipart)
        throws BGException
    {
        //используем вложенный контекст для логгирования с префиксом mail
        try
        {
            BGNestedContext.push("mail");

            if(msg == null)
            {
                getLogger().error("mail not configured! (set config parameters mail.from.email, ...)");
                throw new BGException("msg == null");
            }

            // The log flag is read from the global Setup, not from the Preferences given to the
            // constructor.
            boolean logSendEmail = Setup.getSetup().getBoolean(KernelSetupKeys.MAIL_SEND_LOG);

            List<String> sendResult = new ArrayList<>();

            //многоадресная рассылка
            StringTokenizer st = new StringTokenizer(recipients, ";,\n\r");
            while(st.hasMoreTokens())
            {
                String mail = st.nextToken().trim();

                try
                {
                    getLogger().debug("Message send to {}...", mail);

                    InternetAddress[] addresses = null;
                    try
                    {
                        // An unparsable token adds an error line and moves on to the next token.
                        addresses = InternetAddress.parse(mail);
                    }
                    catch(Exception e)
                    {
                        getLogger().error("Error parse address - {} [{}]", mail, e.getLocalizedMessage());
                        sendResult.add("Отправка на \"" + mail + "\" => ОШИБКА [" + e.getLocalizedMessage() + "]");
                        continue;
                    }
                    // A token that trims to an empty string parses to an empty array, so it is
                    // neither sent nor reported.
                    if(addresses != null && addresses.length > 0)
                    {
                        // Subject and content are set again before each send because the same
                        // message object carries every recipient in turn.
                        msg.setSubject(subject, encoding);
                        msg.setContent(multipart);
                        // Sender names in the recipient addresses are re-encoded as UTF-8,
                        // whatever charset is configured.
                        encodingPersonal(addresses);
                        msg.setRecipients(Message.RecipientType.TO, addresses);
                        Transport.send(msg);
                        sendResult.add("Отправка на \"" + mail + "\" => ОТПРАВЛЕНО");
                        if(logSendEmail)
                        {
                            getLogger().info("Recipient: {}; Subject: {}; BodyPartCount: {}", mail, subject, multipart.getCount());
                        }
                    }
                }
                catch(Exception ex)
                {
                    // A failure for one recipient is recorded and does not stop the remaining
                    // sends.
                    logError("Error send message to " + mail, ex);
                    sendResult.add("Отправка на \"" + mail + "\" => ОШИБКА [" + ex.getLocalizedMessage() + "]");
                }
            }

            // The report has one line per attempted recipient, joined by newline.
            return Utils.toString(sendResult, "\n");
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * Hands fixed credentials to the session. The superclass is written in full because this
     * nested class uses the same simple name.
     */
    private static class Authenticator extends jakarta.mail.Authenticator
    {
        private PasswordAuthentication authentication;

        public Authenticator(String user, String password)
        {
            authentication = new PasswordAuthentication(user, password);
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            return authentication;
        }
    }

    /**
     * Re-applies each address's existing sender name with the UTF-8 charset. The wrapped exception
     * is unchecked, so inside the send loop it is caught per recipient and reported as an error.
     */
    private void encodingPersonal(InternetAddress[] addresses)
    {
        if(addresses != null)
        {
            for(InternetAddress address : addresses)
            {
                try
                {
                    address.setPersonal(address.getPersonal(), "utf-8");
                }
                catch(UnsupportedEncodingException uee)
                {
                    throw new BGRuntimeException("error encoding personal", uee);
                }
            }
        }
    }
}
