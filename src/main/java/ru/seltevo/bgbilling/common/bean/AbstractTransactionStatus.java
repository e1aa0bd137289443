package ru.seltevo.bgbilling.common.bean;

/**
 * Статус транзакции оплаты (реализуют перечисления статусов модулей оплаты).
 */
public interface AbstractTransactionStatus
{
    /**
     * Each implementation returns the code identifying its status.
     */
    public String getCode();
}
