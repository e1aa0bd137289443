package ru.seltevo.common.logging;

import org.apache.logging.log4j.ThreadContext;

/**
 * Вложенный контекст журнала потока (NDC log4j): метка подсистемы попадает в записи журнала (%x).
 */
public class BGNestedContext
{
    public static void push( String context )
    {
        ThreadContext.push( context );
    }

    /**
     * The stack is per thread, so each push needs a matching pop on the same thread.
     */
    public static String pop()
    {
        return ThreadContext.pop();
    }
}
