package ru.seltevo.bgbilling.kernel.application.server;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Компонент приложения, который запускается при старте и останавливается при завершении
 * (ключ application.lifecycles, см. {@link Application#startLifecycles(ru.seltevo.bgbilling.server.util.Setup)}).
 */
public interface Lifecycle
{
    /**
     * Called once at startup; if it throws, stop() is never called for this component.
     */
    void start()
        throws BGException;

    void stop()
        throws BGException;
}
