package ru.seltevo.bgbilling.kernel.sequence.common.bean.enums;

/**
 * Когда счётчик последовательности сбрасывается
 */
public enum BGSequenceMode
{
    /** никогда */
    NEVER,
    /** в начале года */
    YEAR,
    /** в начале месяца */
    MONTH,
    /** в начале дня */
    DAY
}
