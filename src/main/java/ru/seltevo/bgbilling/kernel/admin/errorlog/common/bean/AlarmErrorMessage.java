/*
 * Carries one alarm for AlarmSender. The key groups alarms of one kind for rate limiting, the
 * subject goes into the log line and the mail subject, and the text is the body. All three fields
 * are plain and mutable.
 */
package ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean;

/**
 * Оповещение об ошибке: ключ вида оповещения, тема и текст.
 */
public class AlarmErrorMessage
{
    private String key;
    private String subject;
    private String text;

    public AlarmErrorMessage()
    {
    }

    public AlarmErrorMessage( String key, String subject, String text )
    {
        this.key = key;
        this.subject = subject;
        this.text = text;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    public String getText()
    {
        return text;
    }

    public void setText( String text )
    {
        this.text = text;
    }
}
