package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Динамический код перекомпилирован: загруженные из него классы нужно получить заново.
 */
public class ScriptUpdatedEvent
    extends Event
{
    /**
     * Published after commit by compile and deleteClass of DynamicCodeServiceImpl.
     */
    public ScriptUpdatedEvent()
    {
    }
}
