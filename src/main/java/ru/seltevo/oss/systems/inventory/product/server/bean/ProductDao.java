/*
 * Reads and writes contract products in inv_product and reads their periods from
 * inv_product_period, mapping rows to Product and ProductPeriod. Inherited AbstractIdDao code
 * handles single loads and saves through getFromRS and updateImpl, on the connection passed to the
 * constructor. list builds a filtered query joined with inv_product_spec so it can filter by
 * module. checkProductSpecDelete guards spec removal. Every timestamp passes through TimeUtils in
 * both directions.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;

/**
 * Продукты договоров (таблица inv_product) и периоды их действия (inv_product_period).
 */
public class ProductDao
    extends AbstractIdDao<Product>
{
    public ProductDao( Connection con )
    {
        // Hands the table name to the base class; the tableName used below is that same name.
        super( con, "inv_product" );
    }

    @Override
    protected Product getFromRS( ResultSet rs )
        throws SQLException
    {
        // Column names must match inv_product exactly. Each row becomes a new Product built in one
        // chain.
        return new Product()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "contractId" ) )
            .setAccountId( rs.getInt( "accountId" ) )
            .setProductSpecId( rs.getInt( "productSpecId" ) )
            .setActivationModeId( rs.getInt( "activationModeId" ) )
            .setTimeFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeFrom" ) ) )
            .setTimeTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeTo" ) ) )
            .setActivationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "activationTime" ) ) )
            .setDeactivationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "deactivationTime" ) ) )
            .setUserId( rs.getInt( "userId" ) )
            .setDeviceState( rs.getShort( "deviceState" ) )
            .setComment( rs.getString( "comment" ) );
    }

    @Override
    protected void updateImpl( Product product )
        throws SQLException
    {
        // An id of zero or below marks a new row: id 0 gives an INSERT, and id 42 gives an UPDATE
        // of row 42.
        boolean insert = product.getId() <= 0;
        // Uses the MySQL INSERT ... SET form, so insert and update share one column list. WHERE
        // id=? is appended only for an update, which gives 11 placeholders for an insert and 12
        // for an update.
        String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName
                       + " SET contractId=?, accountId=?, productSpecId=?, activationModeId=?, timeFrom=?, timeTo=?,"
                       + " activationTime=?, deactivationTime=?, userId=?, deviceState=?, comment=?" + (insert ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            // Binding order must follow the column order in the query. A new column has to be
            // added at the same position in both places.
            int index = 1;
            ps.setInt( index++, product.getContractId() );
            ps.setInt( index++, product.getAccountId() );
            ps.setInt( index++, product.getProductSpecId() );
            ps.setInt( index++, product.getActivationModeId() );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( product.getTimeFrom() ) );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( product.getTimeTo() ) );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( product.getActivationTime() ) );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( product.getDeactivationTime() ) );
            ps.setInt( index++, product.getUserId() );
            ps.setShort( index++, product.getDeviceState() );
            // A null comment is stored as an empty string.
            ps.setString( index++, product.getComment() != null ? product.getComment() : "" );
            if( !insert )
            {
                // Bound last to match the trailing WHERE id=? of the update form.
                ps.setInt( index++, product.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The generated key is written into the product passed in, so the caller sees the
                // new id on the same object.
                product.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    /**
     * Продукт договора или null (в том числе если продукт другого договора).
     */
    public Product get( int contractId, int productId )
        throws BGException
    {
        return get( "contractId=? AND id=?", contractId, productId );
    }

    /**
     * Продукты договора, флаги в парах "(? OR условие)" отключают условие; по аналогии с услугами:
     * moduleId &lt; 0 - любой модуль, kernel - также продукты ядра (модуль 0), timeFrom/timeTo - границы начала
     * и окончания, timeFromIntersect/timeToIntersect - продукт не закончился к / начался до момента.
     */
    public List<Product> list( int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo,
                               Date timeFromIntersect, Date timeToIntersect, boolean needNonActive )
        throws SQLException
    {
        // Each optional filter has the form "(? OR condition)"; binding true to the first
        // placeholder disables the condition. The module part is ((any OR spec.moduleId=moduleId)
        // OR (kernel AND spec.moduleId=0)). Because of the LEFT JOIN, a product without a spec row
        // has a NULL spec.moduleId and passes only when moduleId is negative. With needNonActive
        // false, a product with timeFrom not before timeTo drops out, while one with no timeTo
        // stays.
        String query = "SELECT product.* FROM " + tableName + " AS product"
                       + " LEFT JOIN inv_product_spec AS spec ON spec.id=product.productSpecId"
                       + " WHERE product.contractId=? AND (? OR product.accountId=?) AND ((? OR spec.moduleId=?) OR (? AND spec.moduleId=0))"
                       + " AND (? OR product.timeFrom>=?) AND (? OR product.timeTo<=?)"
                       + " AND (? OR product.timeFrom IS NULL OR product.timeFrom<=?)"
                       + " AND (? OR product.timeTo IS NULL OR product.timeTo>=?)"
                       + (needNonActive ? "" : " AND (product.timeTo IS NULL OR product.timeFrom<product.timeTo)")
                       + " ORDER BY product.timeFrom";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Placeholders are bound in query order. timeToIntersect fills the "timeFrom<=?" slot
            // and timeFromIntersect the "timeTo>=?" slot, so together they keep products
            // overlapping that window. For example, with timeFromIntersect at 10 and
            // timeToIntersect at 20, a product starting at 15 with no end passes, but one ending
            // at 5 fails timeTo>=10.
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setBoolean( index++, accountId <= 0 );
            // The account is bound even when the flag before it is true, because every placeholder
            // must be filled.
            ps.setInt( index++, accountId );
            // A negative moduleId means any module, and the module value after it is then ignored
            // by the query.
            ps.setBoolean( index++, moduleId < 0 );
            ps.setInt( index++, moduleId );
            ps.setBoolean( index++, kernel );
            ps.setBoolean( index++, timeFrom == null );
            // Each date is bound even when its null flag disables the condition, so the
            // placeholder count stays fixed.
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeFrom ) );
            ps.setBoolean( index++, timeTo == null );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeTo ) );
            ps.setBoolean( index++, timeToIntersect == null );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeToIntersect ) );
            ps.setBoolean( index++, timeFromIntersect == null );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( timeFromIntersect ) );
            // Stays an empty list, not null, when no row matches.
            List<Product> result = new ArrayList<>();
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
            return result;
        }
    }

    /**
     * Периоды продукта по возрастанию начала.
     */
    public List<ProductPeriod> periodList( int contractId, int productId )
        throws SQLException
    {
        List<ProductPeriod> result = new ArrayList<>();
        // contractId is part of the filter as well, so a product id from another contract yields
        // an empty list. Ties on timeFrom are ordered by id.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM inv_product_period WHERE contractId=? AND productId=? ORDER BY timeFrom, id" ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, productId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // Each row maps to a new ProductPeriod; column names must match
                    // inv_product_period.
                    result.add( new ProductPeriod()
                                    .setId( rs.getInt( "id" ) )
                                    .setProductId( rs.getInt( "productId" ) )
                                    .setProductSpecId( rs.getInt( "productSpecId" ) )
                                    .setContractId( rs.getInt( "contractId" ) )
                                    .setTimeFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeFrom" ) ) )
                                    .setTimeTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "timeTo" ) ) )
                                    .setProlongationTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( "prolongationTime" ) ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Спецификацию нельзя удалить, пока по ней есть продукты.
     */
    public void checkProductSpecDelete( int productSpecId )
        throws SQLException, BGMessageException
    {
        // LIMIT 1 stops at the first matching product, since only existence matters.
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM " + tableName + " WHERE productSpecId=? LIMIT 1" ) )
        {
            ps.setInt( 1, productSpecId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    // The message is meant for the user. The method returns normally when no
                    // product uses the spec, so callers must run it before deleting the spec.
                    throw new BGMessageException( "Невозможно удалить, есть продукты по этой спецификации." );
                }
            }
        }
    }
}
