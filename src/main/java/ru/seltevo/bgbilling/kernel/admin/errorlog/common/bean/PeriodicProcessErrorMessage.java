/*
 * Error message of periodic processing, with the processing date, a marker, a subject, text and a
 * registration time. Being an Id subclass, it carries an id for storage and lookup. Text can be
 * built up in pieces with addText.
 */
package ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean;

import java.util.Date;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

/**
 * Сообщение об ошибках периодического обсчёта (таблица periodic_errors).
 */
public class PeriodicProcessErrorMessage
    extends Id
{
    private Date month;
    private String marker;
    private String subject;
    private String text;
    /**
     * Set to the moment of construction, including construction by the no-argument constructor
     * during deserialisation, until setRegistrationTime replaces it.
     */
    private Date registrationTime = new Date();

    public PeriodicProcessErrorMessage()
    {
    }

    /**
     * @param month дата обсчёта
     * @param marker маркер ошибки
     */
    public PeriodicProcessErrorMessage( Date month, String marker, String subject, String text )
    {
        this.month = month;
        this.marker = marker;
        this.subject = subject;
        this.text = text;
    }

    @XmlAttribute
    public Date getMonth()
    {
        return month;
    }

    public void setMonth( Date month )
    {
        this.month = month;
    }

    @XmlAttribute
    public String getMarker()
    {
        return marker;
    }

    public void setMarker( String marker )
    {
        this.marker = marker;
    }

    @XmlAttribute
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

    public void addText( String text )
    {
        // Null current text is replaced; otherwise the piece is appended with no separator, so "a"
        // then "b" gives "ab". Appending null to existing text adds the literal "null".
        this.text = this.text == null ? text : this.text + text;
    }

    @XmlAttribute
    public Date getRegistrationTime()
    {
        return registrationTime;
    }

    public void setRegistrationTime( Date registrationTime )
    {
        this.registrationTime = registrationTime;
    }
}
