/*
 * Web service for Inet devices. deviceGet loads an InvDevice by its id, and the device type id it
 * carries is the argument that isUniqueInterface takes.
 */
package ru.seltevo.bgbilling.modules.inet.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.inet.common.bean.InvDevice;

/**
 * Устройства модуля Inet.
 */
@WebService
public interface InetDeviceService
{
    InvDevice deviceGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Требует ли тип устройства уникальных названий интерфейсов.
     */
    boolean isUniqueInterface( @WebParam(name = "deviceTypeId") int deviceTypeId )
        throws BGException;
}
