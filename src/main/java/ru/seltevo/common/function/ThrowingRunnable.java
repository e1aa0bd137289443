package ru.seltevo.common.function;

/**
 * Действие без результата, которое может бросить проверяемое исключение.
 */
@FunctionalInterface
public interface ThrowingRunnable
{
    /**
     * Unlike Runnable.run, this may throw any checked exception; callers must handle Exception.
     */
    public void run()
        throws Exception;
}
