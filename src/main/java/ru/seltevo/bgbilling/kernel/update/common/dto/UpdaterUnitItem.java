/*
 * Carries one update unit's row for the update unit list: its identifiers, title, owning
 * component, the time of its last run and its run state. It is a plain mutable bean with no
 * validation. Every field but state starts as null.
 */
package ru.seltevo.bgbilling.kernel.update.common.dto;

import java.util.Date;
import ru.seltevo.bgbilling.kernel.update.common.bean.UpdaterUnitState;

public class UpdaterUnitItem
{
    private String uuid;
    private String title;
    private String componentName;
    private String unitId;
    private Date lastRunTime;
    /**
     * Starts as NEW, so an item whose state is never set reports NEW rather than null.
     */
    private UpdaterUnitState state = UpdaterUnitState.NEW;

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid( String uuid)
    {
        this.uuid = uuid;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName( String componentName)
    {
        this.componentName = componentName;
    }

    public String getUnitId()
    {
        return unitId;
    }

    public void setUnitId( String unitId)
    {
        this.unitId = unitId;
    }

    public Date getLastRunTime()
    {
        return lastRunTime;
    }

    public void setLastRunTime( Date lastRunTime)
    {
        this.lastRunTime = lastRunTime;
    }

    public UpdaterUnitState getState()
    {
        return state;
    }

    public void setState( UpdaterUnitState state)
    {
        this.state = state;
    }
}
