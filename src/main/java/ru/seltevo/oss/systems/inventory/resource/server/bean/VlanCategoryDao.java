/*
 * Stores VLAN categories as id, parentId and title rows in inv_vlan_category and assembles them
 * into a tree under a synthetic root.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;

public class VlanCategoryDao
        extends AbstractIdDao<VlanCategory>
{
    public VlanCategoryDao( Connection con, int moduleId )
    {
        super(con, "inv_vlan_category", moduleId );
    }

    @Override
    protected VlanCategory getFromRS( ResultSet rs )
            throws SQLException
    {
        VlanCategory result = new VlanCategory();
        result.setId(rs.getInt( "id") );
        result.setParentId( rs.getInt( "parentId" ) );
        result.setTitle( rs.getString( "title" ) );
        return result;
    }

    @Override
    protected void updateImpl( VlanCategory vlanCategory )
            throws SQLException
    {
        // A null category or a blank title is rejected with BGRuntimeException before any
        // statement is prepared.
        if (vlanCategory == null || Utils.isBlankString( vlanCategory.getTitle() )) { throw new BGRuntimeException(); }
        List<String> fields = Arrays.asList("parentId", "title");
        try (PreparedStatement ps = prepareStatement(vlanCategory, fields)) {
            int index = 1;
            ps.setInt(index++, vlanCategory.getParentId());
            ps.setString(index++, vlanCategory.getTitle());
            executeUpdate(vlanCategory, index, ps);
        }
    }

    /**
     * Builds an unsaved root with id 0 and hands it, together with every row from list(null,
     * null), to TreeUtils.tree, returning its result. A NULL parentId is read as 0 by getInt, the
     * same value as the root's id.
     */
    public VlanCategory root() throws Exception {
        VlanCategory root = new VlanCategory();
        root.setId( 0 );
        root.setTitle( "Категории Vlan ресурсов" );
        return TreeUtils.tree( list( null, null), root );
    }
}
