/*
 * Event carrying the id of a changed script function; the no-argument constructor and the setter
 * allow the event to be created before the id is set, in which case the id stays 0.
 */
package ru.seltevo.bgbilling.kernel.script.common;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменена функция или библиотека скриптов; 0 - изменение не одной функции.
 */
public class ScriptFunctionModifiedEvent
    extends Event
{
    private int functionId;

    public ScriptFunctionModifiedEvent()
    {
    }

    public ScriptFunctionModifiedEvent( int functionId )
    {
        this.functionId = functionId;
    }

    public int getFunctionId()
    {
        return functionId;
    }

    public void setFunctionId( int functionId )
    {
        this.functionId = functionId;
    }
}
