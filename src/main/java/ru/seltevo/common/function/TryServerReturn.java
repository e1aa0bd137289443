package ru.seltevo.common.function;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Действие сервиса с результатом: {@link #call()} выполняет его; BGException проходит как есть,
 * прочие исключения оборачиваются в BGException.
 */
@FunctionalInterface
public interface TryServerReturn<T>
{
    public T callImpl()
        throws Exception;

    public default T call()
        throws BGException
    {
        try
        {
            return callImpl();
        }
        catch( BGException ex )
        {
            // Keeps BGException unwrapped; every other Exception, runtime ones included, becomes
            // the cause of a new BGException.
            throw ex;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }
}
