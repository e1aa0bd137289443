/*
 * Mail type bound to the key "task.balance.validator" through the MailData constructor; it adds no
 * behaviour of its own.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо ядра: Отчёт проверки балансов.
 */
public class MailTaskBalanceValidator
    extends MailData
{
    public MailTaskBalanceValidator()
    {
        super( "task.balance.validator" );
    }
}
