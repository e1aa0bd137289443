/*
 * Mail type bound to the key "task.check.new.address.custom" through the MailData constructor; it
 * adds no behaviour of its own.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо ядра: Новые необработанные адреса.
 */
public class MailTaskCheckNewAddressCustom
    extends MailData
{
    public MailTaskCheckNewAddressCustom()
    {
        super( "task.check.new.address.custom" );
    }
}
