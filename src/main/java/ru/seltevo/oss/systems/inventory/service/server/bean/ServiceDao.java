/*
 * Reads and writes rows of the inv_service table over the JDBC connection given to the
 * constructor, mapping each row to a Service bean through getFromRS. Inserts and updates share
 * updateImpl, which picks between them by the bean's id. The filtered list query joins the service
 * specification. It keeps a fixed set of placeholders and switches each optional filter off with a
 * boolean flag. Deletes and the device-state update always include the contract id in their
 * condition.
 */
package ru.seltevo.oss.systems.inventory.service.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

public class ServiceDao extends AbstractIdDao<Service> {
    public ServiceDao(Connection con) {
        super(con, "inv_service");
    }

    public List<Service> list(int contractId, int productId) throws SQLException {
        // Returns the services of one contract that belong to the given product.
        return super.list("contractId=? AND productId=?", null, contractId, productId);
    }

    /**
     * Each optional filter is written as (? OR condition). A true flag in the first placeholder
     * makes the condition irrelevant, so the statement always has 14 placeholders at fixed
     * indexes. No clauses are added or removed per call, except the active-only condition, which
     * has no parameter.
     */
    public List<Service> list(int moduleId, int contractId, int accountId, boolean kernel, Date timeFrom, Date timeTo,
            Date timeFromIntersect, Date timeToIntersect, boolean needNonActive, boolean titleLoad) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT service.*, spec.title FROM ").append(tableName).append(" AS service");
        sb.append(" LEFT JOIN inv_service_spec as spec ON service.serviceSpecId=spec.id ");

        sb.append(" WHERE service.contractId=? AND (? OR service.accountId=?) AND ((? OR spec.moduleId=?) OR (? OR spec.moduleId=0))");
        // These two lines filter for services that start at or after timeFrom and end at or before
        // timeTo.
        sb.append(" AND (? OR service.timeFrom>=?)");
        sb.append(" AND (? OR service.timeTo<=?)");
        // These two lines keep services that intersect the window from timeFromIntersect to
        // timeToIntersect, with a null service bound counting as open. For example, a service with
        // no timeTo that starts before the window's end passes both checks.
        sb.append(" AND (? OR service.timeFrom IS NULL OR service.timeFrom<=?)");
        sb.append(" AND (? OR service.timeTo IS NULL OR service.timeTo>=?)");
        
        // A service whose timeTo is set and not after its timeFrom counts as non-active and is
        // dropped, unless needNonActive asks for it.
        if (!needNonActive) {
            sb.append("\n AND (service.timeTo IS NULL OR service.timeFrom<service.timeTo)");
        }

        sb.append("\n ORDER BY service.timeFrom");

        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            List<Service> result = new ArrayList<>();
            ps.setInt(1, contractId);
            // An accountId of zero or below sets the flag and disables the account filter.
            ps.setBoolean(2, accountId <= 0);
            ps.setInt(3, accountId);
            ps.setBoolean(4, moduleId >= 0);
            ps.setInt(5, moduleId);
            ps.setBoolean(6, !kernel);
            // Because TRUE OR anything is true in SQL, the timestamp bound is ignored whenever its
            // flag is set, even if the bound is null.
            ps.setBoolean(7, timeFrom == null);
            ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(timeFrom));
            ps.setBoolean(9, timeTo == null);
            ps.setTimestamp(10, TimeUtils.convertDateToTimestamp(timeTo));
            // Index 12 takes timeToIntersect because the clause it fills compares
            // service.timeFrom, while index 14 takes timeFromIntersect against service.timeTo.
            ps.setBoolean(11, timeToIntersect == null);
            ps.setTimestamp(12, TimeUtils.convertDateToTimestamp(timeToIntersect));
            ps.setBoolean(13, timeFromIntersect == null);
            ps.setTimestamp(14, TimeUtils.convertDateToTimestamp(timeFromIntersect));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(getFromRS(rs));
            }
            return result;
        }
    }

    @Override
    protected Service getFromRS(ResultSet rs) throws SQLException {
        Service result = new Service();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("contractId"));
        result.setAccountId(rs.getInt("accountId"));
        result.setProductId(rs.getInt("productId"));
        result.setServiceSpecId(rs.getInt("serviceSpecId"));
        result.setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeFrom")));
        result.setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("timeTo")));
        result.setDeviceState(rs.getShort("deviceState"));
        return result;
    }

    @Override
    protected void updateImpl(Service service) throws SQLException {
        // An id of zero or below inserts a new row and stores the generated key into the bean.
        // Otherwise only timeFrom and timeTo are updated, and the other columns of an existing row
        // stay as they are.
        if (service.getId() <= 0) {
            final String query = "INSERT INTO " + tableName
                    + " (contractId, accountId, productId, serviceSpecId, timeFrom, timeTo, deviceState) VALUES (?,?,?,?,?,?,?)";
            try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);) {
                ps.setInt(1, service.getContractId());
                ps.setInt(2, service.getAccountId());
                ps.setInt(3, service.getProductId());
                ps.setInt(4, service.getServiceSpecId());
                ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(service.getTimeFrom()));
                ps.setTimestamp(6, TimeUtils.convertDateToTimestamp(service.getTimeTo()));
                ps.setShort(7, service.getDeviceState());
                ps.executeUpdate();
                service.setId(ServerUtils.lastInsertId(ps));
            }
        } else {
            final String query = "UPDATE " + tableName + " SET timeFrom=?, timeTo=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query);) {
                ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(service.getTimeFrom()));
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(service.getTimeTo()));
                ps.setInt(3, service.getId());
                ps.executeUpdate();
            }
        }
    }

    public void updateDeviceState(int contractId, int tvAccountId, int serviceId, short deviceState) throws SQLException {
        // The deviceState!= condition leaves rows already in the requested state untouched. The
        // contract id limits the change to that contract's service.
        final String query = "UPDATE " + tableName + " SET deviceState=? WHERE contractId=? AND id=? AND deviceState!=?";
        try (PreparedStatement ps = con.prepareStatement(query);) {
            ps.setShort(1, deviceState);
            ps.setInt(2, contractId);
            ps.setInt(3, serviceId);
            ps.setShort(4, deviceState);
            ps.executeUpdate();
        }
    }

    public void delete(int contractId, int id) throws SQLException {
        // Scoping by contract means an id belonging to another contract deletes nothing.
        delete("contractId=? AND id=?", contractId, id);
    }

    public void deleteByProduct(int contractId, int productId) throws SQLException {
        // Removes every service row of the contract linked to the product.
        delete("contractId=? AND productId=?", contractId, productId);
    }
}
