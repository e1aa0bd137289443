package ru.seltevo.oss.kernel.entity.common.bean.enums;

/**
 * Владелец атрибута: параметр договора, параметр объекта договора, параметр еще не созданного договора
 * или атрибут (значение которых хранит сам вызывающий).
 */
public enum EntityType
{
    CONTRACT_PARAMETER,
    OBJECT_PARAMETER,
    NEW_CONTRACT_PARAMETER,
    ATTRIBUTE_PARAMETER
}
