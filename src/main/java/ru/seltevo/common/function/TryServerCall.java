package ru.seltevo.common.function;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Действие сервиса: {@link #call()} выполняет его; BGException проходит как есть, прочие
 * исключения оборачиваются в BGException.
 */
@FunctionalInterface
public interface TryServerCall
{
    public void callImpl()
        throws Exception;

    public default void call()
        throws BGException
    {
        try
        {
            callImpl();
        }
        catch( BGException ex )
        {
            // Rethrown separately so a BGException is not wrapped in another one; runtime
            // exceptions are wrapped below.
            throw ex;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }
}
