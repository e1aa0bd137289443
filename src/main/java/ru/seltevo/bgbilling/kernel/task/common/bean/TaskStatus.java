/*
 * Maps scheduler task states to the integer codes used in JSON and to their display titles.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Статус задания планировщика
 */
public enum TaskStatus
{
    DISABLE( 0, "выключена" ),
    ENABLE( 1, "включена" );

    /**
     * Code written to JSON by DependentTask.toJSON.
     */
    private final int status;
    private final String statusTitle;

    private TaskStatus( int status, String statusTitle )
    {
        this.status = status;
        this.statusTitle = statusTitle;
    }

    public int getStatus()
    {
        return status;
    }

    public String getStatusTitle()
    {
        return statusTitle;
    }

    /**
     * Неизвестный код - задание выключено.
     */
    public static TaskStatus fromStatus( int status )
    {
        // Only 1 yields ENABLE; 0, -1 or 7 all yield DISABLE.
        return status == ENABLE.status ? ENABLE : DISABLE;
    }
}
