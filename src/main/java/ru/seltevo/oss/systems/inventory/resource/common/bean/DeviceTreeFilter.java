/*
 * Criteria for filtering the device tree: sets of type ids and group ids, plus a title string. All
 * fields start as null and are passed through the setters unchanged.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Set;

/**
 * Фильтр дерева устройств: типы, группы и подстрока названия/идентификатора.
 */
public class DeviceTreeFilter
{
    /**
     * Set of type ids, so each type is listed at most once; the field stays null until a set is
     * assigned.
     */
    private Set<Integer> deviceTypeIds;
    private Set<Integer> deviceGroupIds;
    /**
     * Text for the title/identifier substring match; it is stored as given, without trimming or
     * case folding.
     */
    private String title;

    public Set<Integer> getDeviceTypeIds()
    {
        return deviceTypeIds;
    }

    public void setDeviceTypeIds( Set<Integer> deviceTypeIds )
    {
        this.deviceTypeIds = deviceTypeIds;
    }

    public Set<Integer> getDeviceGroupIds()
    {
        return deviceGroupIds;
    }

    public void setDeviceGroupIds( Set<Integer> deviceGroupIds )
    {
        this.deviceGroupIds = deviceGroupIds;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }
}
