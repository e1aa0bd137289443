package ru.seltevo.common;

/**
 * Ключ настроек: имя, значение по умолчанию (строкой, null - нет значения), название и описание.
 * Ключи модулей - перечисления, реализующие этот интерфейс.
 */
public interface ParameterMapKey
{
    public String getName();

    public String getDefaultValue();

    public String getTitle();

    public String getDescription();

    /**
     * Ключ верхнего уровня, к которому относится этот (для вложенных ключей); null - ключ верхнего уровня.
     */
    public default ParameterMapKey getParent()
    {
        // Top-level keys keep this default; only nested keys override it.
        return null;
    }
}
