/*
 * Web service contract for reading product specs, contract products and product periods, and for
 * saving a product. ProductServiceImpl implements it by opening a DAO per call. The @WebParam
 * names are the names on the wire, so renaming one changes what clients must send.
 */
package ru.seltevo.oss.systems.inventory.product.common.service;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface ProductService
{
    /**
     * moduleId is an Integer here, unlike the int in productList, so a client may omit it; the
     * implementation sends null on as -1.
     */
    public List<ProductSpec> productSpecList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "title") String title, @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter ) throws BGException;

    public ProductSpec productSpecGet( @WebParam(name = "id") int id ) throws BGException;

    /**
     * The lookup matches both contractId and productId, so a product id from another contract is
     * not returned.
     */
    public Product productGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId ) throws BGException;

    /**
     * Flags and bounds follow ProductDao.list. For example, moduleId below 0 means any module, and
     * accountId 0 or less means any account.
     */
    public List<Product> productList( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "kernel") boolean kernel, @WebParam(name = "timeFrom") Date timeFrom, @WebParam(name = "timeTo") Date timeTo, @WebParam(name = "timeFromIntersect") Date timeFromIntersect, @WebParam(name = "timeToIntersect") Date timeToIntersect, @WebParam(name = "needNonActive") boolean needNonActive, @WebParam(name = "titleLoad") boolean titleLoad ) throws BGException;

    public List<ProductPeriod> productPeriodList( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId ) throws BGException;

    /**
     * Returns the product id read after saving. For a new product this is the key assigned during
     * the insert.
     */
    public int productUpdate( @WebParam(name = "product") Product product ) throws BGException;
}
