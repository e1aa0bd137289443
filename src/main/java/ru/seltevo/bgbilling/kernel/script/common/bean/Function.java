/*
 * Script function bean that adds the owning script id and the list of event type keys it handles
 * to the common Script fields, with chainable setters.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Функция скрипта поведения; eventTypeIdList - типы событий в виде "mid_eventId".
 */
public class Function
    extends Script<Function>
{
    private int scriptId;
    /**
     * Starts empty rather than null; setEventTypeIdList stores the given list itself, which may be
     * null.
     */
    private List<String> eventTypeIdList = new ArrayList<>();

    public int getScriptId()
    {
        return scriptId;
    }

    public Function setScriptId( int scriptId )
    {
        this.scriptId = scriptId;
        return this;
    }

    public List<String> getEventTypeIdList()
    {
        return eventTypeIdList;
    }

    public Function setEventTypeIdList( List<String> eventTypeIdList )
    {
        this.eventTypeIdList = eventTypeIdList;
        return this;
    }
}
