/*
 * Keeps phone-number resource categories, each with a title and an optional parent, in
 * inv_phone_category, and can assemble them into one tree under a root built in memory.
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
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;

/**
 * Категории номерных ресурсов.
 */
public class PhoneCategoryDao
    extends AbstractIdDao<PhoneCategory>
{
    public PhoneCategoryDao(Connection con, int moduleId)
    {
        super(con, "inv_phone_category", moduleId);
    }

    public List<PhoneCategory> listPhoneCategory() throws SQLException
    {
        return super.list(null, "id");
    }

    @Override
    protected PhoneCategory getFromRS(ResultSet rs) throws SQLException
    {
        PhoneCategory result = new PhoneCategory();
        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));

        return result;
    }

    @Override
    protected void updateImpl(PhoneCategory phoneCategory) throws SQLException
    {
        // A null category or a blank title is rejected with a BGRuntimeException that carries no
        // message, before any SQL runs.
        if(phoneCategory == null || Utils.isBlankString(phoneCategory.getTitle()))
            throw new BGRuntimeException();

        List<String> fields = Arrays.asList("parentId", "title");
        try(PreparedStatement ps = prepareStatement(phoneCategory, fields))
        {
            int index = 1;
            // A parentId of 0 or less is stored as NULL, marking a top-level category; getFromRS
            // reads that NULL back as 0 through getInt.
            psSetIntOrNull(ps, index++, phoneCategory.getParentId() > 0 ? phoneCategory.getParentId() : null);
            ps.setString(index++, phoneCategory.getTitle());

            executeUpdate(phoneCategory, index, ps);
        }
    }

    /**
     * The root with id 0 exists only in memory and is never stored. All rows, unordered, go to
     * TreeUtils.tree, and stored top-level categories carry parentId 0, the same as this root's
     * id.
     */
    public PhoneCategory root() throws Exception
    {
        PhoneCategory root = new PhoneCategory();
        root.setId(0);
        root.setTitle("Категории ресурсов номеров");

        return TreeUtils.tree(list(null, null), root);
    }
}
