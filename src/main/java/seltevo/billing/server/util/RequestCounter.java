/*
 * Counts events in a sliding window: add stores the current time at the tail, and both add and
 * getCount drop timestamps older than period seconds from the head.
 */
package seltevo.billing.server.util;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Счётчик запросов за последние period секунд.
 */
public class RequestCounter
{
    private final long periodMillis;
    private final ConcurrentLinkedDeque<Long> times = new ConcurrentLinkedDeque<Long>();

    public RequestCounter(int period)
    {
        this.periodMillis = period * 1000L;
    }

    public void add()
    {
        times.addLast(System.currentTimeMillis());
        expire();
    }

    public int getCount()
    {
        expire();
        return times.size();
    }

    private void expire()
    {
        long border = System.currentTimeMillis() - periodMillis;
        Long first;
        // Stops at the first entry inside the window, which relies on times being appended in
        // increasing order.
        while ((first = times.peekFirst()) != null && first < border)
        {
            times.pollFirst();
        }
    }
}
