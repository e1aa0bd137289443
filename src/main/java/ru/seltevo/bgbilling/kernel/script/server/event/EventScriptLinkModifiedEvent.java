/*
 * Event that carries the EventScriptLink that was added or changed. EventScriptListener reacts to
 * this event type by clearing its cached links map, so the next event reloads links from the
 * database.
 */
package ru.seltevo.bgbilling.kernel.script.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;

/**
 * Привязка скрипта к событию добавлена или изменена.
 */
public class EventScriptLinkModifiedEvent
    extends Event
{
    private EventScriptLink link;

    public EventScriptLinkModifiedEvent()
    {
    }

    public EventScriptLinkModifiedEvent( EventScriptLink link )
    {
        this.link = link;
    }

    public EventScriptLink getLink()
    {
        return link;
    }

    public void setLink( EventScriptLink link )
    {
        this.link = link;
    }
}
