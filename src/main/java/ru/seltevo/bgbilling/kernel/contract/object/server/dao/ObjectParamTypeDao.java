/*
 * Keeps the ordered list of parameters attached to each object type in object_type_param, where
 * each row links a type id to a param id at a pos value. A new entry goes after the current
 * maximum pos. Moving up or down first reloads the entry's stored pos, then finds the adjacent row
 * by pos within the same type and swaps the two pos values. Positions are never renumbered, so
 * after deletions pos values may have gaps; only their relative order is used.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;

public class ObjectParamTypeDao {

    private Connection con;

    private static final String TABLE_NAME = "object_type_param";

    public ObjectParamTypeDao(Connection con) {

        this.con = con;
    }

    /**
     * Returns the type's parameters sorted by pos; a type id with no rows gives an empty list.
     */
    public List<ObjectParamType> getTypeParamList(int typeId) throws Exception {

        List<ObjectParamType> result = new ArrayList<>();

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE type_id=? ORDER BY pos";
        try (PreparedStatement ps = con.prepareStatement(query)) {

            ps.setInt(1, typeId);
            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {

                    result.add(getTypeParamFromRs(rs));
                }
            }
        }

        return result;
    }

    public void addTypeParam(ObjectParamType typeParam) throws Exception {

        // MAX over no rows yields SQL NULL, which getInt reads as 0, so the first parameter of a
        // type gets pos 1; with positions 1, 2 and 5 the new one gets 6.
        String query = "SELECT MAX(pos) FROM " + TABLE_NAME + " WHERE type_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {

            ps.setInt(1, typeParam.getTypeId());
            try (ResultSet rs = ps.executeQuery()) {

                if (rs.next())
                    typeParam.setPos(rs.getInt(1) + 1);
            }
        }

        query = "INSERT INTO " + TABLE_NAME + " SET type_id=?, param_id=?, pos=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {

            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getParamId());
            ps.setInt(3, typeParam.getPos());

            ps.executeUpdate();
        }
    }

    public void deleteTypeParam(ObjectParamType typeParam) throws Exception {

        String query = "DELETE FROM " + TABLE_NAME + " WHERE type_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {

            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getParamId());

            ps.executeUpdate();
        }
    }

    /**
     * Moves the entry one place toward the start; when it already has the smallest pos, no
     * neighbour is found and nothing changes.
     */
    public void moveUp(ObjectParamType typeParam) throws Exception {

        // Reloads pos from the table, because the caller's bean may hold a stale or unset value.
        setTypeParamPos(typeParam);

        ObjectParamType neighbor = getNearestTypeParam(typeParam, true);
        if (neighbor != null) {
            exchangePosition(typeParam, neighbor);
        }
    }

    public void moveDown(ObjectParamType typeParam) throws Exception {

        setTypeParamPos(typeParam);

        ObjectParamType neighbor = getNearestTypeParam(typeParam, false);
        if (neighbor != null) {
            exchangePosition(typeParam, neighbor);
        }
    }

    /**
     * Swaps pos values using the values already held in both beans, so the second update is not
     * affected by the first; with A at 3 and B at 1, A becomes 1 and B becomes 3. The beans
     * themselves keep their old pos.
     */
    private void exchangePosition(ObjectParamType typeParam1, ObjectParamType typeParam2) throws Exception {

        String query = "UPDATE " + TABLE_NAME + " SET pos=? WHERE type_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {

            ps.setInt(1, typeParam2.getPos());
            ps.setInt(2, typeParam1.getTypeId());
            ps.setInt(3, typeParam1.getParamId());

            ps.executeUpdate();

            ps.setInt(1, typeParam1.getPos());
            ps.setInt(2, typeParam2.getTypeId());
            ps.setInt(3, typeParam2.getParamId());

            ps.executeUpdate();
        }

    }

    /**
     * If the type and param pair has no row, the bean keeps the pos it already had.
     */
    private void setTypeParamPos(ObjectParamType typeParam) throws Exception {

        String query = "SELECT pos FROM " + TABLE_NAME + " WHERE type_id=? AND param_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {

            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getParamId());

            try (ResultSet rs = ps.executeQuery()) {

                if (rs.next())
                    typeParam.setPos(rs.getInt(1));
            }
        }
    }

    private ObjectParamType getNearestTypeParam(ObjectParamType typeParam, boolean top) throws Exception {

        ObjectParamType result = null;

        // For top the query reads pos<? ORDER BY pos DESC LIMIT 1, the closest smaller pos;
        // otherwise pos>? ORDER BY pos LIMIT 1, the closest larger one.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE type_id=?" + " AND pos" + (top? "<": ">") + "? ORDER BY pos" + (top? " DESC": "") + " LIMIT 1";

        try (var ps = con.prepareStatement(query)) {

            ps.setInt(1, typeParam.getTypeId());
            ps.setInt(2, typeParam.getPos());

            try (var rs = ps.executeQuery()) {

                if (rs.next())
                    result = getTypeParamFromRs(rs);
            }
        }

        return result;
    }

    private ObjectParamType getTypeParamFromRs(ResultSet rs) throws SQLException {

        return new ObjectParamType() //
            .setTypeId(rs.getInt("type_id")) //
            .setParamId(rs.getInt("param_id")) //
            .setPos(rs.getInt("pos"));
    }
}
