package ru.seltevo.common.worker;

/**
 * Контекст выполнения, привязанный к потоку (запрос, задача, скрипт). Контексты вкладываются:
 * {@link #push(ThreadContext)} запоминает внешний контекст, {@link #pop(ThreadContext, ThreadContext)}
 * его восстанавливает.
 */
public class ThreadContext
{
    private static final ThreadLocal<ThreadContext> current = new ThreadLocal<>();

    private ThreadContext parent;

    /**
     * Текущий контекст потока (тип - по месту вызова); null, если его нет.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ThreadContext> T get()
    {
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T)current.get();
    }

    /**
     * Ближайший контекст класса {@code clazz}: текущий или один из внешних; null, если такого нет.
     */
    public static <T extends ThreadContext> T get( Class<T> clazz )
    {
        // Walks the parent chain that push builds, starting with the current context.
        for( ThreadContext context = current.get(); context != null; context = context.parent )
        {
            if( clazz.isInstance( context ) )
            {
                return clazz.cast( context );
            }
        }
        return null;
    }

    public static void set( ThreadContext context )
    {
        // null removes the thread-local value instead of storing null.
        if( context == null )
        {
            current.remove();
        }
        else
        {
            current.set( context );
        }
    }

    /**
     * Делает {@code context} текущим и возвращает прежний контекст.
     */
    public static ThreadContext push( ThreadContext context )
    {
        final ThreadContext parent = current.get();
        // Pushing the current context again does not make it its own parent, which would make
        // get(Class) loop forever.
        if( context != null && context != parent )
        {
            context.parent = parent;
        }
        set( context );
        return parent;
    }

    /**
     * Возвращает потоку контекст {@code parent}, бывший текущим до {@link #push(ThreadContext)} контекста {@code context}.
     */
    public static void pop( ThreadContext context, ThreadContext parent )
    {
        // The parent link is cleared only if it still points at parent. The thread returns to
        // parent in any case.
        if( context != null && context.parent == parent )
        {
            context.parent = null;
        }
        set( parent );
    }
}
