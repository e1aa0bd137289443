package ru.seltevo.bgbilling.kernel.task.server.emun;

/**
 * Состояние выполнения задачи планировщика
 */
public enum TaskStatus
{
    /**
     * Declaration order sets ordinal(); reordering the constants changes ordinal() and compareTo()
     * results.
     */
    STATUS_NOTSTARTED,
    STATUS_WORKING,
    STATUS_FINISHED
}
