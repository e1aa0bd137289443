package ru.seltevo.oss.kernel.entity.common.bean.enums;

/**
 * Владелец атрибута: параметр договора или параметр объекта договора.
 */
public enum EntityType
{
    CONTRACT_PARAMETER,
    OBJECT_PARAMETER
}
