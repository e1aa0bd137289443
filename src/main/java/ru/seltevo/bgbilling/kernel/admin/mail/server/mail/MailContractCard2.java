/*
 * Mail type bound to the key "contract.card2" through the MailData constructor; it adds no
 * behaviour of its own.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо ядра: Карточка договора.
 */
public class MailContractCard2
    extends MailData
{
    public MailContractCard2()
    {
        super( "contract.card2" );
    }
}
