package ru.seltevo.bgbilling.kernel.directory.tariff.common;

import ru.seltevo.common.model.IdTitle;

/**
 * Справочник дерева тарифа из элементов класса T; type - тип справочника из конфигурации дерева.
 */
public class TariffDirectory<T extends IdTitle>
    extends Directory
{
    private final Class<T> itemClass;
    private final String type;

    /**
     * Both fields are fixed at construction. Items still come from the inherited setItems.
     */
    public TariffDirectory( Class<T> itemClass, String type )
    {
        this.itemClass = itemClass;
        this.type = type;
    }

    public Class<T> getItemClass()
    {
        return itemClass;
    }

    public String getType()
    {
        return type;
    }
}
