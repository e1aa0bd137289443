/*
 * One row of a parameter's change log: when the value was written, who wrote it and the value as
 * text, built by the service's history listing through chained setters.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

public class ParameterHistoryEntry
{
    private Date date;
    /**
     * Holds a display name, not a user id; the service shows id 0 as a server entry.
     */
    private String user;
    private String value;

    public ParameterHistoryEntry()
    {
    }

    public Date getDate()
    {
        return date;
    }

    public ParameterHistoryEntry setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public String getUser()
    {
        return user;
    }

    public ParameterHistoryEntry setUser( String user )
    {
        this.user = user;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public ParameterHistoryEntry setValue( String value )
    {
        this.value = value;
        return this;
    }

}
