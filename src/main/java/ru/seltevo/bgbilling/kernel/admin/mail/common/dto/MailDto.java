/*
 * Mutable key/title pair for one mail, returned by MailService.mailList. The setters store values
 * as given, nulls included.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.common.dto;

public class MailDto
{
    private String key;
    private String title;

    public String getKey()
    {
        return key;
    }

    public void setKey( String key)
    {
        this.key = key;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }
}
