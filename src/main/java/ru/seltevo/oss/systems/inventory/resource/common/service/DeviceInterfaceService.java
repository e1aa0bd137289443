/*
 * SOAP service contract for device ports: listing and reading ports, updating or deleting them,
 * subscribing a subscriber to a port for a date span and releasing it, paging through a port's
 * subscriptions, and finding free ports for a span. Each @WebParam name sets the element name of
 * that argument in the messages, so renaming one changes what clients must send.
 */
package ru.seltevo.oss.systems.inventory.resource.common.service;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;

import jakarta.jws.WebMethod;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface DeviceInterfaceService
{
    public List<DeviceInterface> devicePortList( @WebParam(name = "deviceId") int deviceId ) throws BGException;

    /**
     * JAX-WS needs a distinct operation name and distinct wrapper classes for each overloaded
     * method, so this overload is published as devicePortList2 with its own request and response
     * wrappers while the one-argument form keeps the plain name.
     */
    @WebMethod(operationName = "devicePortList2")
    @RequestWrapper(className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.DevicePortList2") @ResponseWrapper(className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.DevicePortList2Response")
    public List<DeviceInterface> devicePortList( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "loadSubscription") boolean loadSubscription ) throws BGException;

    public DeviceInterface devicePort( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port ) throws BGException;

    public void devicePortDelete( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port ) throws BGException;

    public void devicePortUpdate( @WebParam(name = "port") DeviceInterface port, @WebParam(name = "deviceTypeUpdate") boolean deviceTypeUpdate ) throws BGException;

    public void devicePortCommentUpdate( @WebParam(name = "deviceInterface") DeviceInterface deviceInterface ) throws BGException;

    public boolean devicePortSubscribe( @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "isInterfacePersonal") boolean isInterfacePersonal ) throws BGException;

    public void devicePortUnsubscribe( @WebParam(name = "subscriberId") int subscriberId ) throws BGException;

    /**
     * Pages through subscriptions: a Page goes in and a Result comes back, unlike devicePortList
     * which returns a plain List.
     */
    public Result<DevicePortSubscription> devicePortSubscriptionList( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page ) throws BGException;

    /**
     * The boxed Integer return lets an implementation answer null, which a plain int could not.
     */
    public Integer nextFreeInterface( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo ) throws BGException;

    public List<DeviceInterface> deviceInterfaceListFree( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "interfaceTitle") String interfaceTitle ) throws BGException;
}
