package ru.seltevo.bgbilling.kernel.generator.common.bean.enums;

/**
 * Что строит генератор
 */
public enum BGGeneratorType
{
    /** номер (название) договора */
    CONTRACT
}
