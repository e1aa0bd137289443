/*
 * Reads and saves the links between one product spec and its service specs in the
 * inv_product_spec_service_link table, using the connection and table name held by the superclass.
 * list selects a product spec's links, optionally only those whose date range covers a given date.
 * update(int, List) synchronises the table with a caller's list: it updates or inserts each link,
 * writes the ids back into the passed objects, then deletes that product spec's rows whose ids did
 * not come out of the list.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

public class ProductSpecServiceLinkDao
    extends AbstractDaoConstant
{
    public ProductSpecServiceLinkDao(Connection con, int moduleId)
    {
        super(con, "inv_product_spec_service_link", moduleId);
    }

    /**
     * Builds one link from the current row by column name; a SQL NULL in dateFrom or dateTo gives
     * a null date.
     */
    @Override
    protected ProductSpecServiceLink getFromRS(ResultSet rs)
            throws SQLException, BGException
    {
        ProductSpecServiceLink result = new ProductSpecServiceLink();

        result.setId(rs.getInt("id"));
        result.setProductSpecId(rs.getInt("productSpecId"));
        result.setServiceSpecId(rs.getInt("serviceSpecId"));
        result.setDateFrom(rs.getDate("dateFrom"));
        result.setDateTo(rs.getDate("dateTo"));
        result.setComment(rs.getString("comment"));

        return result;
    }

    public List<ProductSpecServiceLink> list(int productSpecId, Date date) throws BGException
    {
        try
        {
            List<ProductSpecServiceLink> result = new ArrayList<ProductSpecServiceLink>();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM "+ tableName +" WHERE productSpecId=?");
            // A null date skips date filtering entirely; otherwise a NULL bound counts as open, so
            // a row with both bounds NULL matches any date.
            if (date != null) {
                sb.append(" AND (dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ?<=dateTo)");
            }
            sb.append(" ORDER BY id");
            PreparedStatement ps = con.prepareStatement(sb.toString());
            ps.setInt(1, productSpecId);
            // Parameters 2 and 3 exist only when the date clause was appended, and both get the
            // same date, so these indexes must stay in step with the SQL text.
            if (date != null) {
                java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
                ps.setDate(2, sqlDate);
                ps.setDate(3, sqlDate);
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next())
                result.add(getFromRS(rs));

            rs.close();
            ps.close();
            return result;
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Unlike list, SQL errors propagate unwrapped, and the caller's link objects are changed in
     * place with their final ids.
     */
    public void update(int productSpecId, List<ProductSpecServiceLink> linkList) throws SQLException{
        final String queryInsert = "INSERT INTO "+ tableName +" (productSpecId, serviceSpecId, dateFrom, dateTo, comment) VALUES (?, ?, ?, ?, ?)";
        final String queryUpdate = "UPDATE "+ tableName +" SET dateFrom=?, dateTo=?, comment=? WHERE id=?";
        Set<Integer> ids = new HashSet<>();
        try (PreparedStatement insertPS =  con.prepareStatement(queryInsert,  Statement.RETURN_GENERATED_KEYS);
             PreparedStatement updatePS = con.prepareStatement(queryUpdate))
        {
            for(ProductSpecServiceLink link : linkList)
            {
                update(productSpecId, link, insertPS, updatePS);
                // The id is read after the per-link call, so a newly inserted link contributes its
                // generated id and is not deleted below.
                ids.add(link.getId());
            }
            // Keeps the NOT IN list non-empty; with an empty linkList every row of this product
            // spec is deleted.
            ids.add(-1);
        }

        final String queryDelete = "DELETE FROM "+ tableName +" WHERE productSpecId=? AND id NOT IN ("+ Utils.toString(ids) +")";

        try (PreparedStatement deletePS = con.prepareStatement(queryDelete)){
            deletePS.setInt(1,productSpecId);
            deletePS.executeUpdate();
        }
    }

    /**
     * A positive id is tried as an UPDATE of dates and comment only; serviceSpecId is not changed
     * for existing rows.
     */
    private void update(int productSpecId, ProductSpecServiceLink link,  PreparedStatement insertPS, PreparedStatement updatePS) throws SQLException
    {
        // UPDATE
        if(link.getId() > 0) {
            updatePS.setDate(1, TimeUtils.convertDateToSqlDate(link.getDateFrom()));
            updatePS.setDate(2, TimeUtils.convertDateToSqlDate(link.getDateTo()));
            updatePS.setString(3, link.getComment());
            updatePS.setInt(4, link.getId());

            if (updatePS.executeUpdate() == 0) { // если обновление не прошло значит элемент из linkList был удален, помечаем как -1
                link.setId(-1);
            }
        }
        // INSERT
        if(link.getId() <= 0) {
            insertPS.setInt(1, productSpecId);
            insertPS.setInt(2, link.getServiceSpecId());
            insertPS.setDate(3, TimeUtils.convertDateToSqlDate(link.getDateFrom()));
            insertPS.setDate(4, TimeUtils.convertDateToSqlDate(link.getDateTo()));
            insertPS.setString(5, link.getComment());
            insertPS.executeUpdate();

            // Stores the new row's id and the product spec id back into the caller's object.
            link.setId(ServerUtils.lastInsertId(insertPS));
            link.setProductSpecId(productSpecId);
        }
    }
}
