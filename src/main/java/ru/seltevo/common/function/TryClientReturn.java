package ru.seltevo.common.function;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Действие клиента с результатом: при ошибке она показывается пользователю, а результатом будет
 * значение по умолчанию.
 */
@FunctionalInterface
public interface TryClientReturn<T>
{
    public T callImpl()
        throws Exception;

    public static <T> T call( TryClientReturn<T> tryReturn, T def )
    {
        try
        {
            // A null result is returned as is; def is used only when an Exception is thrown.
            return tryReturn.callImpl();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return def;
        }
    }
}
