/*
 * Manages payment types in contract_payment_types as a parent/child tree, using the up column as
 * the parent link and type 1 for nodes that may take children. list runs a query filtered by flag
 * and type and maps rows with getFromRS. getTree feeds that list to the recursive addChild, which
 * builds a PaymentTypeItem tree. move re-parents a set of ids while refusing any that would form a
 * cycle. update inserts a new row or delegates to updateImpl, storing the inverse of editable in
 * the flag column.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class PaymentTypeDao
        extends AbstractDirectoryIdDao<PaymentType>
{
    public PaymentTypeDao( Connection con )
    {
        // Binds this DAO to the contract_payment_types table.
        super( con, "contract_payment_types", 0 );
    }

    @Override
    public PaymentType getDirectoryItem(String id) throws Exception
    {
        return null;
    }

    public List<PaymentType> directoryItems() throws Exception
    {
        // With both filters null, the query has no conditions, so every payment type is listed.
        return list(null, null);
    }

    public List<PaymentType> list(Integer flag, Integer type)
            throws BGException
    {
        List<PaymentType> llist = new ArrayList<PaymentType>();
        // The table name is written out in this query, and WHERE true lets the optional filters
        // all begin with " AND".
        String q = "SELECT * FROM contract_payment_types WHERE true ";
        // A null or negative flag or type leaves that column unfiltered.
        if (flag != null && flag > -1)
        {
            q += " AND flag=?";
        }
        if (type != null && type > -1)
        {
            q += " AND type=?";
        }
        q += " ORDER BY title";
        try (PreparedStatement stmt = con.prepareStatement(q))
        {
            // Placeholder positions follow the order of the appended clauses; with flag=2 and
            // type=1, flag is bound at 1 and type at 2.
            int index = 1;
            if (flag != null && flag > -1)
            {
                stmt.setInt(index++, flag);
            }
            if (type != null && type > -1)
            {
                // type is the last placeholder, so index is not incremented here.
                stmt.setInt(index, type);
            }
            try (ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                    llist.add(getFromRS(rs));
                }
            }
        }
        catch (SQLException ex)
        {
            // SQLException is converted to BGException, the only checked exception this method
            // declares.
            throw new BGException(ex);
        }
        return llist;
    }

    public PaymentTypeItem getTree(int flag, boolean emptyRootNeed)
            throws BGException
    {
        PaymentTypeItem root = new PaymentTypeItem();
        root.setTitle("Типы");
        root.setType(1);
        root.setEditable(true);
        // Top-level rows are those whose up equals the synthetic root's id. The root is titled
        // "Типы", is editable and has type 1.
        addChild(root.getId(), root, list(flag, null), emptyRootNeed);
        return root;
    }

    public void move(int pt, List<Integer> fromIds)
            throws BGException
    {
        try
        {
            String q = "SELECT up, type FROM " + tableName + " WHERE id=?";
            HashSet<Integer> ignoredParentsId = new HashSet<Integer>();
            try (PreparedStatement psSelect = con.prepareStatement(q))
            {
                psSelect.setInt(1, pt);
                try (ResultSet rsSelect = psSelect.executeQuery())
                {
                    if (rsSelect.next())
                    {
                        // Non-type-1 targets cannot hold children, so the method returns before
                        // any update.
                        if (rsSelect.getInt(2) != 1)
                        {
                            return;
                        }

                        // Follows up links from pt's parent until a lookup finds no row, gathering
                        // the ancestors; e.g. if 7's parent is 3 and 3's parent is 0 with no row
                        // of id 0, pt=7 gathers {3, 0}.
                        int rpt = rsSelect.getInt(1);
                        while (true)
                        {
                            // These ancestors are excluded from the move, since putting one under
                            // pt would close a loop in the tree.
                            ignoredParentsId.add(rpt);
                            psSelect.setInt(1, rpt);
                            try (ResultSet rs = psSelect.executeQuery())
                            {
                                if (!rs.next())
                                {
                                    break;
                                }

                                rpt = rs.getInt(1);
                            }
                        }
                    }
                    else
                    {
                        pt = 0;
                    }
                }
                // id!=? is bound to pt, so pt itself is never re-parented onto itself.
                q = "UPDATE " + tableName + " SET up=? WHERE id!=? AND id=?";
                try (PreparedStatement st = con.prepareStatement(q))
                {
                    st.setInt(1, pt);
                    st.setInt(2, pt);
                    for (Integer idFrom : fromIds)
                    {
                        // Ids outside the ancestor set are updated one by one.
                        if (!ignoredParentsId.contains(idFrom))
                        {
                            st.setInt(3, idFrom);
                            st.executeUpdate();
                        }
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    public void update(PaymentType item)
            throws BGException
    {
        // Rejects a null item, a negative parent id, or a type outside 0..1 with
        // BGIllegalArgumentException.
        if (item != null && item.getParentId() >= 0 && (item.getType() >= 0 && item.getType() <= 1))
        {
            try
            {
                // A positive id updates the existing row; otherwise a new row is inserted.
                if (item.getId() > 0)
                {
                    updateImpl(item);
                }
                else
                {
                    String q = "INSERT INTO " + tableName + " ( title, up, type, flag ) VALUES ( ?, ?, ?, ? )";
                    try (PreparedStatement st = con.prepareStatement(q, Statement.RETURN_GENERATED_KEYS))
                    {
                        st.setString(1, item.getTitle());
                        st.setInt(2, item.getParentId());
                        st.setInt(3, item.getType());
                        // flag holds the inverse of editable, and getFromRS reverses it on read.
                        st.setBoolean(4, !item.getEditable());
                        st.executeUpdate();
                        // The generated key becomes the item's id.
                        item.setId(ServerUtils.lastInsertId(st));
                    }
                }
            }
            catch (SQLException e)
            {
                throw new BGException(e);
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    @Override
    protected void updateImpl(PaymentType item) throws BGException, SQLException
    {
        // title, type, flag and up are all rewritten, so a changed parent id also re-parents the
        // row.
        String q = "UPDATE " + tableName + " SET title=?, type=?, flag=?, up=? WHERE id=?";
        try (PreparedStatement st = con.prepareStatement(q))
        {
            st.setString(1, item.getTitle());
            st.setInt(2, item.getType());
            st.setBoolean(3, !item.getEditable());
            st.setInt(4, item.getParentId());
            st.setInt(5, item.getId());
            st.executeUpdate();
        }
    }

    @Override
    protected PaymentType getFromRS(ResultSet rs)
            throws SQLException, BGException
    {

        // flag is negated back into editable, matching the inversion applied on insert and update.
        return new PaymentType()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setType(rs.getInt("type"))
                .setEditable(!rs.getBoolean("flag"))
                .setParentId(rs.getInt("up"));
    }

    @Override
    public int delete(int id) throws Exception
    {
        // Deletion is refused if any contract_payment row still points to this type through pt;
        // LIMIT 1 stops at the first such row.
        String q = "SELECT * FROM contract_payment WHERE pt= " + id + " LIMIT 1";
        try (PreparedStatement st = con.prepareStatement(q))
        {
            try (ResultSet rs = st.executeQuery())
            {
                if (rs.next())
                {
                    throw new BGMessageException("Удаление запрещенно! Данный тип используется.");
                }
            }
        }
        // Only unreferenced types reach the inherited delete.
        return super.delete(id);
    }

    public Map<Integer, PaymentType> getTypeMapByIds(List<Integer> typeIds)
            throws BGException
    {
        Map<Integer, PaymentType> typeMap = new HashMap<Integer, PaymentType>();

        // A non-empty id list becomes an "id IN (...)" filter for the list overload that takes a
        // filter string; otherwise that overload gets an empty string.
        for (PaymentType type : list(typeIds != null && typeIds.size() > 0 ? "id IN ( " + Utils.toString(typeIds) + " )"
                : "", null))
        {
            typeMap.put(type.getId(), type);
        }

        return typeMap;
    }

    protected void addChild(int up, PaymentTypeItem root, List<PaymentType> list, boolean emptyRootNeed)
    {
        for (PaymentType item : list)
        {
            if (up == item.getParentId())
            {
                PaymentTypeItem node = new PaymentTypeItem(item);
                root.addChild(node);
                addChild(node.getId(), node, list, emptyRootNeed);
                // Children are pruned before this check runs. When emptyRootNeed is false, a
                // type-1 node that isEmpty reports as empty is detached from its parent.
                if (!emptyRootNeed && node.isEmpty() && node.getType() == 1)
                {
                    root.removeChild(node);
                }
            }
        }
    }
}
