/*
 * Bean linking an event, by its key, to a script, holding a title, an enabled flag, a script id
 * and a class name on top of the inherited id. Every setter, including the overridden setId,
 * returns this so values can be chained, e.g. new EventScriptLink().setId(5).setEnable(true).
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.Id;

public class EventScriptLink extends Id
{
    private String title;
    private boolean enable;
    private int scriptId;
    private String eventKey;
    private String className;

    public String getTitle()
    {
        return title;
    }

    public EventScriptLink setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public EventScriptLink setEnable( boolean enable)
    {
        this.enable = enable;
        return this;
    }

    public int getScriptId()
    {
        return scriptId;
    }

    public EventScriptLink setScriptId( int scriptId)
    {
        this.scriptId = scriptId;
        return this;
    }

    public String getEventKey()
    {
        return eventKey;
    }

    public EventScriptLink setEventKey( String eventKey)
    {
        this.eventKey = eventKey;
        return this;
    }

    public String getClassName()
    {
        return className;
    }

    public EventScriptLink setClassName( String className)
    {
        this.className = className;
        return this;
    }

    /**
     * Overridden only to narrow the return type for chaining; Id stores the value.
     */
    @Override
    public EventScriptLink setId( int id)
    {
        super.setId( id);
        return this;
    }
}
