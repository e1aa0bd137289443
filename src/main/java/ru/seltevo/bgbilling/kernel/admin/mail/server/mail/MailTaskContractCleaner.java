/*
 * Mail type bound to the key "task.contract.cleaner" through the MailData constructor; it adds no
 * behaviour of its own.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо ядра: Удалённые договоры.
 */
public class MailTaskContractCleaner
    extends MailData
{
    public MailTaskContractCleaner()
    {
        super( "task.contract.cleaner" );
    }
}
