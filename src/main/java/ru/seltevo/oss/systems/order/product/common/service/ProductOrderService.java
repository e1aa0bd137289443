/*
 * Web service contract for ordering contract products. It lists offerings by tariff or by contract
 * and account, lists products active at a moment, and activates, deactivates and reactivates a
 * product. The customer and sync flags travel with the order calls, and ProductOrderEvent carries
 * flags of the same names to handlers. Overloaded Java methods cannot share one SOAP operation.
 * The second forms are therefore published under their own operation names with their own wrapper
 * classes.
 */
package ru.seltevo.oss.systems.order.product.common.service;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;

import jakarta.jws.WebMethod;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface ProductOrderService
{
    /**
     * moduleId is an Integer and may arrive as null, while tariffId is a plain int that defaults
     * to 0.
     */
    public List<ProductOffering> productTariffOfferingList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "tariffId") int tariffId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly ) throws BGException;

    public ProductOffering productOfferingGet( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "activationModeId") int activationModeId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly, @WebParam(name = "customer") boolean customer ) throws BGException;

    public List<ProductOffering> productOfferingList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly, @WebParam(name = "customer") boolean customer ) throws BGException;

    public List<Product> activeProductList( @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "time") Date time ) throws BGException;

    public int productActivate( @WebParam(name = "product") Product product, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync ) throws BGException;

    @WebMethod(operationName = "productActivate2")
    @RequestWrapper(className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductActivate2") @ResponseWrapper(className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductActivate2Response")
    public int productActivate( @WebParam(name = "product") Product product, @WebParam(name = "time") Date time, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync ) throws BGException;

    public void productDeactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "time") Date time, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync ) throws BGException;

    /**
     * Same scheme as productActivate2: the extra now flag makes this a separate operation,
     * productDeactivate2, with its own request and response wrappers.
     */
    @WebMethod(operationName = "productDeactivate2")
    @RequestWrapper(className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductDeactivate2") @ResponseWrapper(className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductDeactivate2Response")
    public void productDeactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "time") Date time, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync, @WebParam(name = "now") boolean now ) throws BGException;

    public void productReactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "sync") boolean sync ) throws BGException;

    /**
     * Returns void, so its only outcomes are a normal return or a thrown BGException.
     */
    public void isAllowProductActivate( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "contractId") int contractId ) throws BGException;

    /**
     * The one method with no throws clause; it answers with the boolean alone.
     */
    public boolean validateActivationTime( @WebParam(name = "productActivateDate") Date productActivateDate );
}
