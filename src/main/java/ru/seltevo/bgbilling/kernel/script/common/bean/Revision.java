/*
 * Holds who changed a script and when, along with the script's id. Every setter returns this so
 * calls can be chained, as Script.getRevision and ScriptLibraryDao.getRevisionProperties do.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;
import ru.seltevo.common.model.Id;

public class Revision extends Id
{
    private int userId;
    private String userName;
    private Date timeRevision;

    public int getUserId()
    {
        return userId;
    }

    public Revision setUserId( int userId)
    {
        this.userId = userId;
        return this;
    }

    public String getUserName()
    {
        return userName;
    }

    public Revision setUserName( String userName)
    {
        this.userName = userName;
        return this;
    }

    public Date getTimeRevision()
    {
        return timeRevision;
    }

    public Revision setTimeRevision( Date timeRevision)
    {
        this.timeRevision = timeRevision;
        return this;
    }

    /**
     * Overridden only to narrow the return type to Revision, so that setId can start a setter
     * chain.
     */
    @Override
    public Revision setId( int id)
    {
        super.setId( id);
        return this;
    }
}
