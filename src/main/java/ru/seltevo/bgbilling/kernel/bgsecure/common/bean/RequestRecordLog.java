/*
 * Holds one action-recording session of a user: a title, the user id, start and end times, a
 * running total and the set of distinct RecordAction entries. Because actions is a set and
 * RecordAction equality ignores description, allActionsCount can exceed actions.size() when the
 * same action repeats.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import ru.seltevo.common.model.Id;

public class RequestRecordLog extends Id
{
    private String title;
    private int userId;
    private Date startRecordingTime;
    private Date endRecordingTime;
    private int allActionsCount;
    /**
     * Starts as an empty HashSet, so callers can add to it without a null check; setActions may
     * replace it, including with null.
     */
    private Set<RecordAction> actions = new HashSet<>();

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId)
    {
        this.userId = userId;
    }

    public Date getStartRecordingTime()
    {
        return startRecordingTime;
    }

    public void setStartRecordingTime( Date startRecordingTime)
    {
        this.startRecordingTime = startRecordingTime;
    }

    public Date getEndRecordingTime()
    {
        return endRecordingTime;
    }

    public void setEndRecordingTime( Date endRecordingTime)
    {
        this.endRecordingTime = endRecordingTime;
    }

    public int getAllActionsCount()
    {
        return allActionsCount;
    }

    public void setAllActionsCount( int allActionsCount)
    {
        this.allActionsCount = allActionsCount;
    }

    public Set<RecordAction> getActions()
    {
        return actions;
    }

    /**
     * Stores the given set itself rather than a copy, so later changes made by the caller show up
     * here.
     */
    public void setActions( Set<RecordAction> actions)
    {
        this.actions = actions;
    }
}
