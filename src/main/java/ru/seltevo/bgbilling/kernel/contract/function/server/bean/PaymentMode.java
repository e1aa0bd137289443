package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

/**
 * Как модуль платежей проводит оплату: переходом на страницу платёжной системы или во встроенной форме.
 */
public enum PaymentMode
{
    /**
     * Renaming or reordering constants changes name() and ordinal() for every user.
     */
    REDIRECT,
    FRAME
}
