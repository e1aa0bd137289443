/*
 * SOAP service contract for device types, device groups and the device tree, generic in the device
 * class D and its type class T. The bound D extends Device<D, T> ties each device class to its own
 * type class, so deviceList and deviceRoot return the concrete device class and deviceTypeGet the
 * concrete type.
 */
package ru.seltevo.oss.systems.inventory.resource.common.service;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface DeviceService<D extends Device<D, T>, T extends DeviceType>
{
    public T deviceTypeGet( @WebParam(name = "id") int id ) throws BGException;

    public DeviceGroup deviceGroupGet( @WebParam(name = "id") int id ) throws BGException;

    public DeviceGroup deviceGroupRoot() throws BGException;

    public void deviceGroupDelete( @WebParam(name = "id") int id ) throws BGException;

    public int deviceGroupUpdate( @WebParam(name = "deviceGroup") DeviceGroup deviceGroup ) throws BGException;

    public List<T> deviceTypeList() throws BGException;

    public List<IdTitle> deviceTypeTitleList() throws BGException;

    /**
     * Declares throws Exception, wider than the BGException of most methods here, as do
     * deviceDelete and deviceManagerMethodList, so callers of these three must handle any checked
     * exception.
     */
    public void deviceTypeDelete( @WebParam(name = "id") int id ) throws Exception;

    public int deviceTypeUpdate( @WebParam(name = "f") T f ) throws BGException;

    /**
     * Takes the same DeviceTreeFilter as DeviceDao.root, which builds a tree of matching devices
     * with their ancestors under a root with id 0.
     */
    public D deviceRoot( @WebParam(name = "filter") DeviceTreeFilter filter ) throws BGException;

    public void deviceMove( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "deviceIds") Set<Integer> deviceIds ) throws BGException;

    public void deviceDelete( @WebParam(name = "deviceId") int deviceId ) throws Exception;

    public List<D> deviceList( @WebParam(name = "deviceTypeId") int deviceTypeId ) throws BGException;

    public List<DeviceManagerMethod> deviceManagerMethodList( @WebParam(name = "deviceTypeId") int deviceTypeId ) throws Exception;

    public List<ConfigParameter> configParameterList( @WebParam(name = "handlerClassName") String handlerClassName ) throws BGException, BGMessageException;
}
