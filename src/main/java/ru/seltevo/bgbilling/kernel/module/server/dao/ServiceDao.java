/*
 * Reads and writes the service table as Service beans on top of AbstractDirectoryIdDao. Each list
 * overload passes the inherited list helper a WHERE fragment, an ORDER BY clause and, where
 * needed, a module id. The overloads return all services, only those in use, or those of one
 * module. updateImpl chooses UPDATE or INSERT by the sign of the id, binds seven columns and
 * leaves execution to executeUpdate. getFromRS reads isusing as a flag and always builds a Period
 * from the two date columns.
 */
package ru.seltevo.bgbilling.kernel.module.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Period;

public class ServiceDao extends AbstractDirectoryIdDao<Service> {

    public ServiceDao(Connection con) {
        super(con, "service", 0);
    }

    @Override
    public Service getDirectoryItem(String title) throws Exception {
        return null;
    }

    public List<Service> list() throws BGException {
        return list(null, "mid, title");
    }

    public List<Service> listUsing() throws BGException {
        return list("isusing", "mid, title");
    }


    /**
     * Only one module is involved, so ordering by title alone is enough here.
     */
    public List<Service> list(final int moduleId) throws BGException {
        return list("mid=?", "title", moduleId);
    }

    public List<Service> listUsing(final int moduleId) throws BGException {
        return list("mid=? AND isusing", "mid, title", moduleId);
    }

    @Override
    protected void updateImpl(Service service) throws BGException, SQLException {
        // An id of 0 or below means the service is new and is inserted.
        boolean update = service.getId() > 0;

        // Both statements use the MySQL "SET col=?" form; only the UPDATE gets an eighth
        // placeholder for the id.
        String query = (update ? "UPDATE " : "INSERT INTO ")+tableName+
            " SET title=?, mid=?, isusing=?, unit=?, config=?, active_date_from=?, active_date_to=? "+(update ? " WHERE id=?" : "");

        // Generated keys are requested so that the id of an inserted row can be read back.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            ps.setString(index++, service.getTitle());
            ps.setInt(index++, service.getModuleId());
            ps.setBoolean(index++, service.isUsing());
            ps.setInt(index++, service.getUnit());
            ps.setString(index++, service.getConfig());
            // Without an active period both date columns are written as NULL.
            ps.setDate(index++, service.getActivePeriod() != null ? TimeUtils.convertDateToSqlDate(service.getActivePeriod().getDateFrom()) : null);
            ps.setDate(index++, service.getActivePeriod() != null ? TimeUtils.convertDateToSqlDate(service.getActivePeriod().getDateTo()) : null);

            // After seven binds index is 8, which on UPDATE is the position of the id placeholder.
            executeUpdate(service, index, ps);
        }
    }

    @Override
    protected Service getFromRS(ResultSet rs) throws SQLException {
        // isusing is true only when the column equals 1, so 0 or NULL (read as 0) gives false.
        return new Service()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setModuleId(rs.getInt("mid"))
                .setUsing(rs.getInt("isusing") == 1)
                .setUnit(rs.getInt("unit"))
                .setConfig(rs.getString("config"))
                .setActivePeriod(new Period(rs.getDate("active_date_from"), rs.getDate("active_date_to")));
    }
}
