/*
 * Serves ProductService by delegating each call to ProductSpecDao or ProductDao. Every method runs
 * inside tryReturn, inherited from AbstractService. Each opens a fresh DAO on getConnection() in
 * try-with-resources, so the DAO is closed whether the call returns or fails, and it returns what
 * the DAO returns.
 */
package ru.seltevo.oss.systems.inventory.product.server.service;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;

import jakarta.jws.WebService;

/**
 * Спецификации продуктов и продукты договоров.
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.product.common.service.ProductService")
public class ProductServiceImpl
    extends AbstractService
    implements ProductService
{
    @Override
    public List<ProductSpec> productSpecList( Integer moduleId, Date dateFrom, Date dateTo, String title, List<FilterEntityAttr> entityFilter )
        throws BGException
    {
        return tryReturn( () -> {
            try( ProductSpecDao dao = new ProductSpecDao( getConnection() ) )
            {
                // A null moduleId is sent to the DAO as -1.
                return dao.list( moduleId != null ? moduleId : -1, dateFrom, dateTo, title, entityFilter );
            }
        } );
    }

    @Override
    public ProductSpec productSpecGet( int id )
        throws BGException
    {
        return tryReturn( () -> {
            try( ProductSpecDao dao = new ProductSpecDao( getConnection() ) )
            {
                // Looks the spec up by id alone, with no module or date filter.
                return dao.get( id );
            }
        } );
    }

    @Override
    public Product productGet( int contractId, int productId )
        throws BGException
    {
        return tryReturn( () -> {
            try( ProductDao dao = new ProductDao( getConnection() ) )
            {
                // Matches only a product owned by contractId.
                return dao.get( contractId, productId );
            }
        } );
    }

    @Override
    public List<Product> productList( int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo,
                                      Date timeFromIntersect, Date timeToIntersect, boolean needNonActive, boolean titleLoad )
        throws BGException
    {
        return tryReturn( () -> {
            try( ProductDao dao = new ProductDao( getConnection() ) )
            {
                // Arguments are passed in the order ProductDao.list declares them. Several are
                // Dates of the same type, so swapping two of them would still compile but change
                // the filter.
                return dao.list( moduleId, contractId, accountId, kernel, timeFrom, timeTo, timeFromIntersect, timeToIntersect, needNonActive );
            }
        } );
    }

    @Override
    public List<ProductPeriod> productPeriodList( int contractId, int productId )
        throws BGException
    {
        return tryReturn( () -> {
            try( ProductDao dao = new ProductDao( getConnection() ) )
            {
                // Returns the periods of that contract's product, ordered by start and then by id.
                return dao.periodList( contractId, productId );
            }
        } );
    }

    @Override
    public int productUpdate( Product product )
        throws BGException
    {
        return tryReturn( () -> {
            try( ProductDao dao = new ProductDao( getConnection() ) )
            {
                dao.update( product );
                // The id is read after update, so for a product saved with id 0 or below the
                // returned value is the key set on the object by updateImpl.
                return product.getId();
            }
        } );
    }
}
