/*
 * Gives each handler subclass a log4j Logger named after its runtime class, because getClass() is
 * resolved per instance.
 */
package ru.seltevo.bgbilling.kernel.script.server.dev;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Базовый класс обработчиков событий в динамическом коде.
 */
public abstract class EventScriptBase<E extends Event>
    implements EventScript<E>
{
    protected final Logger logger = LogManager.getLogger( getClass() );
}
