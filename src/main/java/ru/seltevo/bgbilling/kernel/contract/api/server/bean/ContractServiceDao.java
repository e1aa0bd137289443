/*
 * Reads and writes contract_service rows, each linking a contract (cid) to a service (sid) for the
 * period date1 to date2, with an optional comment. Queries select by contract and narrow the rows
 * by module (through a join with the service table), by a single date, or by a list of services
 * and a period. Every query maps its rows through the private getFromRS, which fills the service
 * title only when the query selected it. updateContractService inserts or updates depending on the
 * id, and after an insert it stores the generated key back in the bean. Rows can be deleted one at
 * a time, for a contract and module, or by an id list.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * The table name contract_service is passed to the base class as tableName, which every query here
 * concatenates.
 */
public class ContractServiceDao extends AbstractDaoConstant
{
    public ContractServiceDao(Connection con)
    {
        super(con, "contract_service", 0);
    }

    /**
     * Returns one id/title pair per service of the module linked to the contract, sorted by title.
     * DISTINCT collapses a service linked over several periods into one entry.
     */
    public List<IdTitle> getContractServiceTitles(int contractId, int moduleId) throws SQLException
    {
        List<IdTitle> result = new ArrayList<>();

        String query = "SELECT DISTINCT t1.sid, t2.title FROM " + tableName + " AS t1, service AS t2 "
                + " WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=? ORDER BY t2.title";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, moduleId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new IdTitle(rs.getInt(1), rs.getString(2)));
                }
            }
        }

        return result;
    }

    /**
     * Returns every period of the contract's services in the module, whatever the date. titleLoad
     * is true because the join selects service.title.
     */
    public List<ContractService> getContractServiceList(int contractId, int moduleId) throws SQLException
    {
        List<ContractService> result = new ArrayList<>();

        String query = "SELECT " + tableName + ".*, service.title FROM " + tableName
                + " INNER JOIN service ON " + tableName + ".sid=service.id "
                + " WHERE cid=? AND service.mid=?";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, moduleId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs, true));
                }
            }
        }

        return result;
    }

    /**
     * A period matches when date1 <= date and date2 is null or >= date, so open-ended periods
     * count. If the converted date is SQL NULL, the first condition is true for every row of the
     * contract.
     */
    public List<ContractService> getContractServiceList(int contractId, Calendar date) throws SQLException
    {
        List<ContractService> result = new ArrayList<>();

        String query = "SELECT * FROM " + tableName + " WHERE cid=? AND ( ? IS NULL OR ( (date1<=?)"
                + " AND (date2 IS NULL OR date2>=?) ) ) ORDER BY date1";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;

            java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
            ps.setInt(index++, contractId);

            // The same date is bound three times because each placeholder is positional and the
            // query tests it in three places.
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs, false));
                }
            }
        }

        return result;
    }

    /**
     * Same date test as the Calendar overload, but also limited to services of the given module.
     * Titles are not loaded and come back empty.
     */
    public List<ContractService> getContractServiceList(int contractId, int moduleId, java.util.Date onDate) throws SQLException
    {
        List<ContractService> result = new ArrayList<>();

        String query = "SELECT * FROM " + tableName + " AS cs INNER JOIN service ON cs.sid=service.id"
                + " WHERE cs.cid=? AND (? IS NULL OR ((cs.date1<=?) AND (cs.date2 IS NULL OR cs.date2>=?)))"
                + " AND service.mid=? ORDER BY cs.date1";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;

            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(onDate);
            ps.setInt(index++, contractId);

            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setDate(index++, sqlDate);
            ps.setInt(index++, moduleId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs, false));
                }
            }
        }

        return result;
    }

    /**
     * A service linked in several periods valid on the date appears once in the set.
     */
    public Set<Integer> getContractServiceSet(int contractId, java.util.Date onDate) throws SQLException
    {
        Set<Integer> result = new HashSet<>();

        getContractServiceList(contractId, TimeUtils.convertDateToCalendar(onDate))
            .forEach(cs -> result.add(cs.getServiceId()));

        return result;
    }

    /**
     * Returns null when no row has this id.
     */
    public ContractService getContractServiceById(int id) throws SQLException
    {
        ContractService result = null;

        String query = "SELECT * FROM " + tableName + " WHERE id=?";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = getFromRS(rs, false);
                }
            }
        }

        return result;
    }

    public void updateContractService(ContractService contractService) throws SQLException
    {
        Objects.requireNonNull(contractService, "contractService must be not null");

        boolean update = contractService.getId() > 0;

        String query = update ? ("UPDATE " + tableName + " SET cid=?, sid=?, date1=?, date2=?, comment=? WHERE id=?"):
                        ("INSERT INTO " + tableName + " (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)");

        // Generated keys are requested for both statements, but they are read only after an
        // insert.
        try (PreparedStatement ps = con.prepareStatement(query, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;

            ps.setInt(index++, contractService.getContractId());
            ps.setInt(index++, contractService.getServiceId());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contractService.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contractService.getDateTo()));
            ps.setString(index++, contractService.getComment());

            if (update) {
                // The id is bound last, matching the WHERE clause at the end of the UPDATE.
                ps.setInt(index++, contractService.getId());
            }

            ps.executeUpdate();

            if (!update) {
                contractService.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    public void deleteContractService(int id) throws SQLException
    {
        String query = "DELETE FROM " + tableName + " WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Works in two steps: it first collects the link ids whose service belongs to the module, then
     * deletes them by id. The cid condition in WHERE discards unmatched LEFT JOIN rows, so only
     * existing links are collected.
     */
    public void deleteContractService(int contractId, int moduleId) throws SQLException
    {
        List<Integer> idlist = new ArrayList<>();

        String query = "SELECT csrv.id FROM service AS srv "
                + " LEFT JOIN " + tableName + " AS csrv ON csrv.sid=srv.id "
                + " WHERE srv.mid=? AND csrv.cid=?";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, moduleId);
            ps.setInt(index++, contractId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    idlist.add(rs.getInt(1));
                }
            }
        }

        // The delete is skipped when nothing was found, so an empty IN list never reaches the
        // database.
        if(Utils.notEmptyCollection(idlist))
        {
            // The ids are integers read from the database and are joined into the IN list by
            // Utils.toString.
            query = "DELETE FROM " + tableName + " WHERE id IN (" + Utils.toString(idlist) + ")";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.executeUpdate();
            }
        }
    }

    public void deleteContractService(List<Integer> ids) throws SQLException
    {
        Objects.requireNonNull(ids, "ids must be not null");

        // An empty list returns without any query, while a null list is rejected above.
        if(Utils.isEmptyCollection(ids))
            return;

        String query = "DELETE FROM " + tableName + " WHERE id IN (" + Utils.toString(ids) + ")";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.executeUpdate();
        }
    }

    private ContractService getFromRS(ResultSet rs, boolean titleLoad) throws SQLException {
        // titleLoad must be false for queries that do not select service.title; the title is then
        // set to an empty string rather than read.
        return new ContractService()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("cid"))
                .setServiceId(rs.getInt("sid"))
                .setDateFrom(rs.getDate("date1"))
                .setDateTo(rs.getDate("date2"))
                .setComment(rs.getString("comment"))
                .setServiceTitle(titleLoad ? rs.getString("title") : "");
    }

    /**
     * Returns links to the listed services whose period covers the whole range from date1 to
     * date2. A null date1 or date2 column is treated as open on that side. Days are compared
     * through TO_DAYS, so the time of day is ignored. For example, a link starting inside the
     * requested range is not returned.
     */
    public List<ContractService> getContractServiceList(int contractId, List<Integer> serviceIds, Calendar date1, Calendar date2) throws SQLException
    {
        Objects.requireNonNull(serviceIds, "serviceIds must be not null");

        List<ContractService> result = new ArrayList<>();

        if(Utils.isEmptyCollection(serviceIds))
            return result;

        // The service ids are put into the SQL text, while the contract and the dates are bound as
        // parameters.
        String query = "SELECT * FROM " + tableName + " WHERE cid=? AND sid IN ("+ Utils.toString(serviceIds) +")"
            + " AND (date1 IS NULL OR TO_DAYS(date1)<=TO_DAYS(?)) AND (date2 IS NULL OR TO_DAYS(date2)>=TO_DAYS(?))";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);

            ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date1));
            ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date2));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs, false));
                }
            }
        }
        return result;
    }
}
