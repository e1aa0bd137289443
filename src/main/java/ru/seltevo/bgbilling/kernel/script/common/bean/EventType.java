/*
 * Bean describing an event type by module id, event id and title, with chainable setters.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.Id;

public class EventType extends Id
{
    private String moduleId;
    private String eventId;
    private String title;

    public String getModuleId()
    {
        return moduleId;
    }

    public EventType setModuleId( String moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getEventId()
    {
        return eventId;
    }

    public EventType setEventId( String eventId)
    {
        this.eventId = eventId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public EventType setTitle( String title)
    {
        this.title = title;
        return this;
    }

    @Override
    public EventType setId( int id)
    {
        super.setId( id);
        return this;
    }

    /**
     * Ключ события "mid_eventId", как он хранится в привязках скриптов.
     */
    public String toKey()
    {
        // Joins the two parts with an underscore; for example, module "3" and event "12" give
        // "3_12", and a null part prints as "null".
        return moduleId + "_" + eventId;
    }

    @Override
    public String toString()
    {
        // The display text is the title alone; neither id is shown.
        return title;
    }
}
