/*
 * Bean for one global script log entry with a date, a title and text data; each setter returns
 * this for chaining, and each field stays null until it is set.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

public class GlobalScriptLog
{
    private Date date;
    private String title;
    private String data;

    public Date getDate()
    {
        return date;
    }

    public GlobalScriptLog setDate( Date date)
    {
        this.date = date;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public GlobalScriptLog setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public GlobalScriptLog setData( String data)
    {
        this.data = data;
        return this;
    }
}
