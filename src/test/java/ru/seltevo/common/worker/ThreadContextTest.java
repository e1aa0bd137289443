/*
 * Checks the per-thread context stack. push returns the context that was current before, get
 * returns the current one or the nearest of a given class, and pop restores the parent passed to
 * it.
 */
package ru.seltevo.common.worker;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

public class ThreadContextTest
{
    static class OuterContext
        extends ThreadContext
    {
    }

    @Test
    public void pushedContextsNestAndUnwind()
    {
        OuterContext outer = new OuterContext();
        ThreadContext inner = new ThreadContext();
        // The thread has no context yet, so push returns null.
        assertNull( ThreadContext.push( outer ) );
        ThreadContext parent = ThreadContext.push( inner );
        assertSame( outer, parent );
        assertSame( inner, ThreadContext.get() );
        // Lookup by class skips inner, a plain ThreadContext, and reaches outer.
        assertSame( outer, ThreadContext.get( OuterContext.class ) );
        ThreadContext.pop( inner, parent );
        assertSame( outer, ThreadContext.get() );
        // pop takes the context being removed and the one to restore. Restoring null leaves the
        // thread with no context.
        ThreadContext.pop( outer, null );
        assertNull( ThreadContext.get() );
    }
}
