/*
 * Mail data for the "send.web.password" mail: it holds a login, password, server URL and contract
 * as plain fields, and overrides the base setters so each returns this subclass, letting callers
 * chain setLogin, setRecipients, setSubject and the rest in one expression.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import jakarta.mail.MessagingException;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

public class MailSendWebPassword extends MailData
{
    /**
     * All four fields start null and stay null until their setters run, and nothing here checks
     * them.
     */
    private String login = null;
    private String password = null;
    private String serverUrl = null;
    private Contract contract = null;

    public MailSendWebPassword()
    {
        // The key is fixed, so every instance of this class carries the same one.
        super( "send.web.password" );
    }

    /**
     * Добавляет часть в текст письма.
     */
    @Override
    public MailSendWebPassword addTextPart( String key, String value )
        throws MessagingException
    {
        // Returning this keeps a call chain typed as MailSendWebPassword, and a MessagingException
        // from the base passes through unchanged.
        super.addTextPart( key, value );
        return this;
    }

    public Contract getContract()
    {
        return contract;
    }

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public MailSendWebPassword setContract( Contract contract )
    {
        this.contract = contract;
        return this;
    }

    public MailSendWebPassword setLogin( String login )
    {
        this.login = login;
        return this;
    }

    public MailSendWebPassword setPassword( String password )
    {
        this.password = password;
        return this;
    }

    /**
     * Устанавливает получателей письма ( e-mail )
     */
    @Override
    public MailSendWebPassword setRecipients( String recipients )
    {
        // Same pattern as addTextPart: the base stores the value, and the override only narrows
        // the return type for chaining.
        super.setRecipients( recipients );
        return this;
    }

    public MailSendWebPassword setServerUrl( String serverUrl )
    {
        this.serverUrl = serverUrl;
        return this;
    }

    /**
     * Устанавливает тему письма
     */
    @Override
    public MailSendWebPassword setSubject( String subject )
    {
        super.setSubject( subject );
        return this;
    }
}
