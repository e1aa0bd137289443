package ru.seltevo.bgbilling.kernel.tariff.server.bean;

/**
 * Правило округления длительности звонка: для длительности от from до to секунд (to = 0 - без
 * верхней границы) шаг округления quantum.
 */
public class RoundRule
{
    private final int from;
    private final int to;
    private final int quantum;

    public RoundRule( int from, int to, int quantum )
    {
        this.from = from;
        this.to = to;
        this.quantum = quantum;
    }

    public boolean isCoinside( int time )
    {
        // Both bounds are inclusive, and a to of 0 or below is open. E.g. from 60, to 0 matches 60
        // and any longer call.
        return time >= from && (to <= 0 || time <= to);
    }

    public int getQuantum()
    {
        return quantum;
    }
}
