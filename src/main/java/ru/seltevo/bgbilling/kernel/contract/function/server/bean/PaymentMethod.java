package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

/**
 * Способ оплаты, предлагаемый модулем платежей.
 */
public enum PaymentMethod
{
    /**
     * Renaming or reordering constants changes name() and ordinal() for every user.
     */
    CARD,
    SBP
}
