package ru.seltevo.bgbilling.kernel.application.server;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Компонент приложения, который запускается при старте и останавливается при завершении
 * (см. {@link Application#addLifecycle(Lifecycle)}).
 */
public interface Lifecycle
{
    void start()
        throws BGException;

    void stop()
        throws BGException;
}
