package ru.seltevo.common.function;

import java.util.function.Consumer;

/**
 * {@link Consumer}, тело которого может бросить проверяемое исключение; исключение пробрасывается
 * из {@link #accept(Object)} как есть, без обёртки.
 */
@FunctionalInterface
public interface ThrowingConsumer<T>
    extends Consumer<T>
{
    public void acceptThrows( T t )
        throws Exception;

    @Override
    public default void accept( T t )
    {
        try
        {
            acceptThrows( t );
        }
        catch( Exception ex )
        {
            // The unchecked cast is erased, so the original checked exception leaves accept
            // unchanged; a catch block for RuntimeException will not see it.
            throw ThrowingConsumer.<RuntimeException>sneakyThrow( ex );
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneakyThrow( Exception ex )
        throws E
    {
        throw (E)ex;
    }
}
