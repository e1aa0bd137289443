/*
 * Mutable holder for a tariff group entry with an item type, a type, a title and child entries, so
 * entries form a tree through groupItems. Each setter returns this so calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.util.List;

public class TariffGroupItem
{
    private String itemType;

    private String type;

    private String title;

    /**
     * Null until set; the setter stores the list reference it is given.
     */
    private List<TariffGroupItem> groupItems = null;

    public String getItemType()
    {
        return itemType;
    }

    public String getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }

    public List<TariffGroupItem> getGroupItems()
    {
        return groupItems;
    }

    public TariffGroupItem setItemType(String itemType)
    {
        this.itemType = itemType;
        return this;
    }

    public TariffGroupItem setType(String type)
    {
        this.type = type;
        return this;
    }

    public TariffGroupItem setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public TariffGroupItem setGroupItems(List<TariffGroupItem> groupItems)
    {
        this.groupItems = groupItems;
        return this;
    }
}
