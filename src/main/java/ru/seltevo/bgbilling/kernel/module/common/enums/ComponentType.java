package ru.seltevo.bgbilling.kernel.module.common.enums;

/**
 * Тип установленного компонента (колонка installed_modules.type в нижнем регистре).
 */
public enum ComponentType
{
    /**
     * Lower-cased constant names must match the stored type values, so renaming a constant breaks
     * that mapping.
     */
    KERNEL, MODULE, PLUGIN
}
