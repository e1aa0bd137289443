/*
 * Event that carries only the id of a removed link. EventScriptListener reacts to this event type
 * by dropping its cached links map.
 */
package ru.seltevo.bgbilling.kernel.script.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Привязка скрипта к событию удалена.
 */
public class EventScriptLinkDeletedEvent
    extends Event
{
    private int linkId;

    /**
     * This constructor leaves linkId at 0 until setLinkId fills it.
     */
    public EventScriptLinkDeletedEvent()
    {
    }

    public EventScriptLinkDeletedEvent( int linkId )
    {
        this.linkId = linkId;
    }

    public int getLinkId()
    {
        return linkId;
    }

    public void setLinkId( int linkId )
    {
        this.linkId = linkId;
    }
}
