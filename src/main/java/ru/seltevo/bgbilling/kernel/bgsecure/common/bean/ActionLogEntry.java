/*
 * One action log record: action and query text, user and module ids, module title and a timestamp,
 * with its own id from Id. All setters return this for chaining; the ids are 0 and the strings
 * null until set.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;
import ru.seltevo.common.model.Id;

public class ActionLogEntry extends Id
{
    private String action;
    private String query;
    private int userId;
    private int moduleId;
    private String moduleTitle;
    /**
     * Defaults to the moment this object was constructed, so an entry never given a time carries
     * its creation time; setDatetime can replace it, including with null.
     */
    private Date datetime = new Date();

    public String getAction()
    {
        return action;
    }

    public ActionLogEntry setAction( String action)
    {
        this.action = action;
        return this;
    }

    public String getQuery()
    {
        return query;
    }

    public ActionLogEntry setQuery( String query)
    {
        this.query = query;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ActionLogEntry setUserId( int userId)
    {
        this.userId = userId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ActionLogEntry setModuleId( int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getModuleTitle()
    {
        return moduleTitle;
    }

    public ActionLogEntry setModuleTitle( String moduleTitle)
    {
        this.moduleTitle = moduleTitle;
        return this;
    }

    public Date getDatetime()
    {
        return datetime;
    }

    public ActionLogEntry setDatetime( Date datetime)
    {
        this.datetime = datetime;
        return this;
    }

    @Override
    public ActionLogEntry setId( int id)
    {
        super.setId( id);
        return this;
    }
}
