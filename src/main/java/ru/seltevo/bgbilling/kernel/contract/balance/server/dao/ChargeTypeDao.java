/*
 * Reads and writes charge types in contract_charge_types, which form a tree: each row points to
 * its parent through up, and type 1 marks a node that can hold children. list builds a filtered
 * query and getFromRS maps each row to a ChargeType. getTree passes that list to the recursive
 * addChild to build a PaymentTypeItem tree, and move re-parents rows after walking the target's
 * ancestor chain. update either inserts a new row or hands off to updateImpl. The flag column
 * always holds the inverse of the editable property, both when written and when read.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class ChargeTypeDao
    extends AbstractDirectoryIdDao< ChargeType >
{
    public ChargeTypeDao(Connection con)
    {
        // Binds this DAO to the contract_charge_types table.
        super(con, "contract_charge_types", 0);
    }

    @Override
    public ChargeType getDirectoryItem(String id) throws Exception
    {
        return null;
    }

    public List< ChargeType > directoryItems() throws Exception
    {
        // Null for every filter switches all of them off, so all charge types come back sorted by
        // title.
        return list(null, null, (Boolean) null);
    }

    /**
     * @param flag  (не)разрешено изменять
     * @param isPayback Признак возврата средств
     */
    public List< ChargeType > list(Integer flag, Integer type, Boolean isPayback)
        throws BGException
    {
        // Starting with WHERE true lets each optional filter be appended as " AND ..." without
        // tracking whether it is the first condition.
        String q = "SELECT * FROM " + tableName + " WHERE true ";
        // Placeholders are numbered in the order the clauses were appended; e.g. flag=1,
        // type=null, isPayback=true gives "AND flag=? AND payback=?", with flag bound at 1 and
        // payback at 2.
        int index = 1;
        // A null or negative flag or type means no filter on that column.
        if (flag != null && flag > -1)
        {
            q += " AND flag=?";
        }
        if (type != null && type > -1)
        {
            q += " AND type=?";
        }
        if (isPayback != null)
        {
            q += " AND payback=?";
        }
        q += " ORDER BY title";
        try (PreparedStatement stmt = con.prepareStatement(q))
        {
            // These checks must match the ones that built the query exactly, or the number of
            // bound values and placeholders drift apart.
            if (flag != null && flag > -1)
            {
                stmt.setInt(index++, flag);
            }
            if (type != null && type > -1)
            {
                stmt.setInt(index++, type);
            }
            if (isPayback != null)
            {
                // payback is always the last placeholder, so index is not incremented again.
                stmt.setBoolean(index, isPayback);
            }

            return getListFromRS(stmt.executeQuery());
        }
        catch (SQLException ex)
        {
            // SQLException is wrapped so that callers only deal with BGException.
            throw new BGException(ex);
        }
    }

    public Map< Integer, ChargeType > getTypeMapByIds(List< Integer > typeIds)
        throws BGException
    {
        Map< Integer, ChargeType > typeMap = new HashMap< Integer, ChargeType >();

        // A non-empty id list becomes an "id IN (...)" filter for the two-argument list overload;
        // a null or empty list passes an empty filter string instead.
        for (ChargeType type : list(typeIds != null && typeIds.size() > 0 ? "id IN ( " + Utils.toString(typeIds) + " )" : "", null))
        {
            // Keyed by id, so a type can be looked up directly from a charge's type id.
            typeMap.put(type.getId(), type);
        }

        return typeMap;
    }

    public void move(int pt, List< Integer > fromIds) throws BGException
    {
        try
        {
            String q = "SELECT up, type FROM " + tableName + " WHERE id=?";
            HashSet< Integer > ignoredParentsId = new HashSet< Integer >();
            try (PreparedStatement psSelect = con.prepareStatement(q))
            {
                psSelect.setInt(1, pt);
                try (ResultSet rsSelect = psSelect.executeQuery())
                {
                    if (rsSelect.next())
                    {
                        // Only a type-1 node may become a parent; any other type ends the method
                        // without updating anything.
                        if (rsSelect.getInt(2) != 1)
                            return;
                        // Walks upward from pt's parent, collecting ids until a lookup finds no
                        // row; e.g. if 9's parent is 5 and 5's parent is 0 with no row of id 0,
                        // pt=9 collects {5, 0}.
                        int rpt = rsSelect.getInt(1);
                        while (true)
                        {
                            // Each collected id is an ancestor of pt, and moving it under pt would
                            // create a cycle, so such ids are skipped below.
                            ignoredParentsId.add(rpt);
                            // The same select statement is reused for each step, with only the id
                            // rebound.
                            psSelect.setInt(1, rpt);
                            try (ResultSet rs = psSelect.executeQuery())
                            {
                                if (!rs.next())
                                    break;
                                rpt = rs.getInt(1);
                            }
                        }
                    }
                    else
                        pt = 0;
                }
                // The id!=? guard, bound to pt, keeps pt from becoming its own parent if it
                // appears in fromIds.
                q = "UPDATE " + tableName + " SET up=? WHERE id!=? AND id=?";
                try (PreparedStatement st = con.prepareStatement(q))
                {
                    st.setInt(1, pt);
                    st.setInt(2, pt);
                    for (Integer idFrom : fromIds)
                    {
                        // Ancestors of pt stay where they are; every other id gets its own UPDATE.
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

    public PaymentTypeItem getTree(int flag, boolean isPayback, boolean emptyRootNeed) throws BGException
    {
        // The synthetic root is editable and of type 1, so its top-level rows are the ones whose
        // up equals the root's id.
        PaymentTypeItem root = new PaymentTypeItem();
        root.setTitle("Типы");
        root.setType(1);
        root.setEditable(true);
        addChild(root.getId(), root, list(flag, null, isPayback), emptyRootNeed);
        return root;
    }

    @Override
    public int delete(int id) throws Exception
    {
        // Refuses deletion while any contract_charge row refers to this type through pt; LIMIT 1
        // stops at the first match. id is an int, so only digits are concatenated.
        String q = "SELECT * FROM contract_charge WHERE pt= " + id + " LIMIT 1";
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
        // Only types with no referencing charges reach the inherited delete.
        return super.delete(id);
    }

    @Override
    public void update(ChargeType item)
        throws BGException
    {
        // Only a non-null item with a non-negative parent id and a type of 0 or 1 is accepted;
        // anything else raises BGIllegalArgumentException.
        if (item != null && item.getParentId() >= 0 &&  (item.getType() >= 0 && item.getType() <= 1) )
        {
            try
            {
                // A positive id means an existing row is overwritten; zero or negative means a new
                // row is inserted.
                if (item.getId() > 0)
                {
                    updateImpl(item);
                }
                else
                {
                    String q = "INSERT INTO " + tableName + " (title, up, type, flag, payback) VALUES ( ?, ?, ?, ?, ? )";
                    try (PreparedStatement st = con.prepareStatement(q, Statement.RETURN_GENERATED_KEYS))
                    {
                        st.setString(1, item.getTitle());
                        st.setInt(2, item.getParentId());
                        st.setInt(3, item.getType());
                        // flag stores the inverse of editable, so an editable type is saved with
                        // flag false; getFromRS inverts it back.
                        st.setBoolean(4, !item.getEditable());
                        st.setBoolean(5, item.isPayback());
                        st.executeUpdate();
                        // The generated key is written into the item, so the caller sees the new
                        // id.
                        item.setId(ServerUtils.lastInsertId(st));
                    }
                }
            }
            catch (SQLException ex)
            {
                throw new BGException(ex);
            }
        }
        else
            throw new BGIllegalArgumentException();
    }

    @Override
    protected void updateImpl(ChargeType item) throws BGException, SQLException
    {
        // Every column is overwritten, including up, so saving an item with a changed parent id
        // also moves it.
        String q = "UPDATE " + tableName + " SET title=?, type=?, flag=?, up=?, payback=? WHERE id=?";
        try (PreparedStatement st = con.prepareStatement(q))
        {
            st.setString(1, item.getTitle());
            st.setInt(2, item.getType());
            st.setBoolean(3, !item.getEditable());
            st.setInt(4, item.getParentId());
            st.setBoolean(5, item.isPayback());

            st.setInt(6, item.getId());
            st.executeUpdate();
        }
    }

    @Override
    protected ChargeType getFromRS(ResultSet rs) throws SQLException, BGException
    {
        // The negation of flag here mirrors the one applied on write.
        return new ChargeType().setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setType(rs.getInt("type"))
                .setEditable(!rs.getBoolean("flag"))
                .setParentId(rs.getInt("up"))
                .setPayback(rs.getBoolean("payback"));
    }

    /**
     * Depth-first: scans the whole list for rows whose parent is up, attaches each one as a node,
     * then recurses to fill that node. Each level rescans the full list.
     */
    protected void addChild(int up, PaymentTypeItem root, List< ChargeType > list, boolean emptyRootNeed)
    {
        for (ChargeType item : list)
        {
            if (up == item.getParentId())
            {
                PaymentTypeItem node = new PaymentTypeItem(item);
                root.addChild(node);
                addChild(node.getId(), node, list, emptyRootNeed);
                // The node's subtree is built before this check, so pruning runs bottom-up. When
                // emptyRootNeed is false, a type-1 node that isEmpty reports as empty is removed
                // again.
                if (!emptyRootNeed && node.isEmpty() && node.getType() == 1)
                {
                    root.removeChild(node);
                }
            }
        }
    }
}
