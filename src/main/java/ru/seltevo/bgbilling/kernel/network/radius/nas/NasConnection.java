/*
 * Base class for a subscriber session on a NAS, holding its NAS and a status that starts as
 * working.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

/**
 * Соединение (сессия) абонента на NAS.
 */
public abstract class NasConnection<N>
{
    public enum Status
    {
        working, suspended, stopped
    }

    protected final N nas;
    /**
     * volatile, so a status set on one thread is seen by others.
     */
    protected volatile Status status = Status.working;

    protected NasConnection( N nas )
    {
        this.nas = nas;
    }

    public N getNas()
    {
        return nas;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus( Status status )
    {
        this.status = status;
    }
}
