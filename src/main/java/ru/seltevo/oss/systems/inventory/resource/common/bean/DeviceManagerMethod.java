/*
 * Name and title pair that describes one callable method of a device manager.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Метод менеджера устройства, доступный для вызова из интерфейса.
 */
public class DeviceManagerMethod
{
    private String name;
    private String title;

    /**
     * Leaves both fields null, so they must be filled through the setters.
     */
    public DeviceManagerMethod()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Sets both fields at once, as an alternative to the no-argument constructor followed by two
     * setter calls.
     */
    public DeviceManagerMethod( String name, String title )
    {
        this.name = name;
        this.title = title;
    }
}
