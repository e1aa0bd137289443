/*
 * Reads and writes ActionExpressionData rows in the bgs_user_action_expression table, building on
 * AbstractIdDao, which receives the connection and the table name. getFromRS maps each column of a
 * row onto the bean. updateImpl binds the same fields for writing. The two list methods delegate
 * to the inherited list method, passing a WHERE fragment, an order column and the bound values.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.common.Utils;

public class ActionExpressionDataDao extends AbstractIdDao<ActionExpressionData>
{

    public ActionExpressionDataDao( Connection con)
    {
        super( con, "bgs_user_action_expression");
    }

    /**
     * Passes no filter and orders the rows by title.
     */
    @Override
    public List<ActionExpressionData> list() throws SQLException
    {
        return list( null, "title");
    }

    /**
     * Example: componentId "x" with actionsIds [3, 5] gives the filter "component_id=? AND
     * service_id IN ( … )", where the ids are rendered by Utils.toString and "x" is bound to the
     * placeholder. A null or empty list drops the IN clause, so every expression of the component
     * is returned.
     */
    public List<ActionExpressionData> list( String componentId, List<Integer> actionsIds) throws SQLException
    {
        return list( "component_id=?" + ( actionsIds != null && !actionsIds.isEmpty() ? " AND service_id IN ( " + Utils.toString( actionsIds) + " )" : ""), "title", componentId);
    }

    @Override
    protected ActionExpressionData getFromRS( ResultSet rs) throws SQLException
    {
        return new ActionExpressionData()
            .setId( rs.getInt( "id"))
            .setComponentId( rs.getString( "component_id"))
            .setTitle( rs.getString( "title"))
            .setServiceId( rs.getInt( "service_id"))
            .setServiceName( rs.getString( "service_name"))
            .setServiceOperation( rs.getString( "service_operation"))
            .setServiceExpression( rs.getString( "service_expression"));
    }

    @Override
    protected void updateImpl( ActionExpressionData expressionData) throws SQLException
    {
        // The six values below are bound in the same order as these names, starting at index 1.
        // After the last one, index is 7, and that value is handed to executeUpdate.
        List<String> fields = Arrays.asList( "component_id", "title", "service_id", "service_name", "service_operation", "service_expression");
        try( PreparedStatement ps = prepareStatement( expressionData, fields);)
        {
            int index = 1;

            ps.setString( index++, expressionData.getComponentId());
            ps.setString( index++, expressionData.getTitle());
            ps.setInt( index++, expressionData.getServiceId());
            ps.setString( index++, expressionData.getServiceName());
            ps.setString( index++, expressionData.getServiceOperation());
            ps.setString( index++, expressionData.getServiceExpression());

            executeUpdate( expressionData, index, ps);
        }
    }
}
