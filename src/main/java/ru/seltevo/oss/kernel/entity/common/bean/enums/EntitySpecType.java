package ru.seltevo.oss.kernel.entity.common.bean.enums;

/**
 * Вид спецификации сущности, к которой относятся атрибуты.
 */
public enum EntitySpecType
{
    /**
     * No codes are attached, so only the constant names identify these kinds.
     */
    ENTITY,
    CONTRACT,
    CONTRACT_OBJECT
}
