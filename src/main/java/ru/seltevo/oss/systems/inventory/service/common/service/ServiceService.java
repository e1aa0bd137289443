/*
 * Web service contract for service specifications and contract services: list, tree, get, update,
 * delete and move calls for ServiceSpec, and list, update and delete calls for Service. Each
 * parameter carries a @WebParam name, and that name becomes the element name in the SOAP request.
 * Renaming a parameter therefore changes the wire format that clients depend on.
 */
package ru.seltevo.oss.systems.inventory.service.common.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface ServiceService
{
    public List<ServiceSpec> serviceSpecList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "title") String title ) throws Exception;

    /**
     * Takes the same four filters as serviceSpecList; moduleId is an Integer here and in the list
     * call, so a caller may send null, unlike the int ids used elsewhere.
     */
    public ServiceSpec serviceSpecTree( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "title") String title ) throws Exception;

    public ServiceSpec serviceSpecGet( @WebParam(name = "id") int id ) throws BGException;

    public int serviceSpecUpdate( @WebParam(name = "serviceSpec") ServiceSpec serviceSpec ) throws BGException;

    public void serviceSpecDelete( @WebParam(name = "id") int id ) throws BGException;

    public void serviceSpecMove( @WebParam(name = "id") int id, @WebParam(name = "ids") Set<Integer> ids ) throws Exception;

    public List<Service> serviceList( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId ) throws Exception;

    public int serviceUpdate( @WebParam(name = "service") Service service ) throws BGException;

    public void serviceDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id ) throws BGException;

    /**
     * Removes by the contract and product pair rather than by a single service id as serviceDelete
     * does.
     */
    public void serviceDeleteByProduct( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId ) throws BGException;
}
