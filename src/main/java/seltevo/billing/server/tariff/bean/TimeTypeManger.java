/*
 * Reads and writes rows of the time_type table over a connection owned by the caller, and never
 * closes it. getTypeFromRs maps each row to a TimeType with id, title and data. Every method
 * catches exceptions and prints them: list queries then return what was gathered so far, getType
 * returns null, and update or delete silently have no effect.
 */
package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class TimeTypeManger {
    private Connection con;

    private static final String TABLE_NAME = "time_type";

    public TimeTypeManger(Connection con) {
        this.con = con;
    }

    public List<TimeType> getTypeList() {
        List<TimeType> result = new ArrayList<TimeType>();
        // Types come back ordered by title, not by id.
        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY title";
        try (PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery()
        ) {
            while (rs.next())
                result.add(getTypeFromRs(rs));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public TimeType getType(int id) {
        TimeType result = null;
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is used; null is returned when the id does not
                // exist.
                if (rs.next())
                    result = getTypeFromRs(rs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updateType(TimeType type) {
        try {
            // An id of zero or less marks a new row; the generated key is not read back, so the
            // passed object keeps its old id after the insert.
            if (type.getId() <= 0) {
                String query = "INSERT INTO " + TABLE_NAME + "(title, data) VALUES (?, ?)";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setString(1, type.getTitle());
                    ps.setString(2, type.getData());
                    ps.executeUpdate();
                }
            } else {
                String query = "UPDATE " + TABLE_NAME + " SET title=?, data=? WHERE id=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setString(1, type.getTitle());
                    ps.setString(2, type.getData());
                    ps.setInt(3, type.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteType(int id) {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The column names id, title and data must exist in the result set, otherwise the exception
     * reaches the caller's catch block.
     */
    private TimeType getTypeFromRs(ResultSet rs) throws Exception {
        TimeType result = new TimeType();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setData(rs.getString("data"));
        return result;
    }
}
