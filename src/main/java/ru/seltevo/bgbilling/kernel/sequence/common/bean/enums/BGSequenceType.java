package ru.seltevo.bgbilling.kernel.sequence.common.bean.enums;

/**
 * Для чего ведётся последовательность
 */
public enum BGSequenceType
{
    /** номера договоров */
    CONTRACT
}
