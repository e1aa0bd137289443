package ru.seltevo.bgbilling.kernel.admin.mail.common.handler;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Обработчик письма перед отправкой: меняет тему, получателей или текст по настройке письма.
 * Свои обработчики пишутся в динамическом коде и указываются в настройке письма.
 */
public abstract class MailConfigAbstractHandler
{
    /**
     * Changes mailData in place and returns nothing. Any failure is reported only as BGException.
     */
    public abstract void applyMailConfig( MailData mailData, MailConfig mailConfig )
        throws BGException;
}
