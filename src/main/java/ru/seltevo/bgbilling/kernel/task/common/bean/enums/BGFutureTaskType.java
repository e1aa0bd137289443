package ru.seltevo.bgbilling.kernel.task.common.bean.enums;

/**
 * Вид отложенного задания; хранится в task_future.type по имени
 */
public enum BGFutureTaskType
{
    /** смена статуса договора в назначенное время */
    CONTRACT_STATUS
}
