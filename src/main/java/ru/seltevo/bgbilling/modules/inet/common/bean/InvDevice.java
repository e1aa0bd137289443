/*
 * Inet device made of the id and title from IdTitle plus a device type id, which is exported to
 * XML as an attribute. The setter returns this so calls can be chained.
 */
package ru.seltevo.bgbilling.modules.inet.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Устройство модуля Inet.
 */
public class InvDevice
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private int deviceTypeId;

    @XmlAttribute
    public int getDeviceTypeId()
    {
        return deviceTypeId;
    }

    public InvDevice setDeviceTypeId( int deviceTypeId )
    {
        this.deviceTypeId = deviceTypeId;
        return this;
    }
}
