/*
 * Device type record that names a device manager class and holds a configuration string.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип устройства: класс менеджера устройства и конфигурация.
 */
public class DeviceType
    extends IdTitle
{
    /**
     * The class name is stored as a string; nothing here loads or checks that class.
     */
    private String deviceManagerClass;
    private String config;

    public String getDeviceManagerClass()
    {
        return deviceManagerClass;
    }

    public void setDeviceManagerClass( String deviceManagerClass )
    {
        this.deviceManagerClass = deviceManagerClass;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }
}
