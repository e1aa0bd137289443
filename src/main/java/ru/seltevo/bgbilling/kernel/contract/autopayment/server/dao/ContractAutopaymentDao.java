/*
 * Keeps, for each contract and module pair, a history of autopayment periods in the
 * contract_autopayment table, each row bounded by date_from and date_to and stamped with the users
 * who opened and closed it. isEnabled counts rows whose period covers a moment. setEnabled reads
 * the latest row and either closes an open period or inserts a new one. searchContractAutopayment
 * returns a sorted, paged slice plus a total count, with rows mapped by getFromRS. Every query
 * runs on the single connection handed to the constructor.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class ContractAutopaymentDao extends AbstractIdDao<ContractAutopayment>
{

    /**
     * Only id, dateFrom and dateTo are listed, so only these sort keys are translated to columns
     * when getSQLOrder builds the ORDER BY in searchContractAutopayment.
     */
    public ContractAutopaymentDao(Connection con)
    {
        super( con, "contract_autopayment");
        fields = new HashMap<>();
        fields.put("id", "id");
        fields.put("dateFrom", "date_from");
        fields.put("dateTo", "date_to");
    }

    public boolean isEnabled( int moduleId, int contractId)
            throws SQLException
    {
        return isEnabled( moduleId, contractId, new Date());
    }

    /**
     * A row matches when date_from is null or not after onDate, and date_to is null or not before
     * onDate; both bounds are inclusive. For example, a row with date_from before onDate and a
     * null date_to gives a count of 1, so the result is true.
     */
    public boolean isEnabled( int moduleId, int contractId, Date onDate)
            throws SQLException
    {
        boolean result = false;

        String sql = "SELECT COUNT(*) FROM " + tableName.toString() +
                " WHERE contract_id=? AND module_id=? AND" +
                " ( ISNULL(date_from) OR date_from<=? ) AND" +
                " ( ISNULL(date_to) OR date_to>=? )";


        try( PreparedStatement ps = con.prepareStatement( sql))
        {
            int parameterIndex = 1;
            ps.setInt(parameterIndex++, contractId);
            ps.setInt(parameterIndex++, moduleId);
            // The same moment is bound twice, once against date_from and once against date_to.
            ps.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(onDate));
            ps.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(onDate));
            try( ResultSet rs = ps.executeQuery())
            {
                // COUNT(*) yields one row, so the loop reads it once; if no row came back the
                // result would stay false.
                while( rs.next())
                {
                    result = rs.getInt(1) > 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when a row was updated or inserted; any call that leaves the table
     * unchanged returns false.
     */
    public boolean setEnabled( int moduleId, int contractId,
                               boolean enabled,
                               int userId)
            throws SQLException
    {
        boolean result = false;

        // получаю посл запись для договора
        String sql = "SELECT id, date_from, date_to FROM " + tableName.toString() +
                " WHERE contract_id=? AND module_id=? ORDER BY date_from DESC LIMIT 1";
        int id = -1;
        Date dateNow = new Date();
        Date dateFrom = null;
        Date dateTo = null;

        try( PreparedStatement ps = con.prepareStatement( sql))
        {
            int parameterIndex = 1;
            ps.setInt(parameterIndex++, contractId);
            ps.setInt(parameterIndex++, moduleId);

            try( ResultSet rs = ps.executeQuery())
            {
                // LIMIT 1 means at most one pass; with no rows, id stays -1 and both dates stay
                // null, which sends control to the insert branch.
                while( rs.next())
                {
                    id = rs.getInt(1);
                    dateFrom = rs.getTimestamp(2);
                    dateTo = rs.getTimestamp(3);
                }
            }
        }
        // True when exactly one of the two dates is null. Inside, only the case with date_from set
        // and date_to null is acted on, and only when disabling. If both dates are null or both
        // are set, the else branch runs. For example, if the latest row is closed (both set) and
        // enabled is true, a new row is inserted; if enabled is false, nothing changes.
        if( ( dateFrom != null || dateTo != null) && ( dateFrom == null || dateTo == null)) // действующая запись
        {
            // выключаем только если она действующая. все остальное - нечего делать.
            if( dateFrom != null && dateTo == null && enabled == false)
            {
                // Closes the period at the current time and records who disabled it.
                sql = "UPDATE " + tableName.toString() + " SET date_to=?, user_to=? WHERE id=?";
                try( PreparedStatement psUpdate = con.prepareStatement( sql))
                {
                    int parameterIndex = 1;
                    psUpdate.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(dateNow));
                    psUpdate.setInt(parameterIndex++, userId);
                    psUpdate.setInt(parameterIndex++, id);
                    psUpdate.executeUpdate();
                }
                result = true;
            }
        }
        else // нет действующей записи - включаем
        {
            if( enabled)
            {
                // The insert sets no value for date_to or user_to, so any value they get comes
                // from the table's defaults.
                sql = "INSERT INTO " + tableName.toString() +
                        " SET contract_id=?, module_id=?, date_from=?, user_from=?";

                try( PreparedStatement psInsert = con.prepareStatement( sql))
                {
                    int parameterIndex = 1;
                    psInsert.setInt(parameterIndex++, contractId);
                    psInsert.setInt(parameterIndex++, moduleId);
                    psInsert.setTimestamp(parameterIndex++, TimeUtils.convertDateToTimestamp(dateNow));
                    psInsert.setInt(parameterIndex++, userId);
                    psInsert.executeUpdate();
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void updateImpl(ContractAutopayment b) throws SQLException
    {
    }


    /**
     * Adds the requested page of rows to the caller's list in place. A second query then counts
     * every matching row, ignoring paging, and stores that total in the page. Both queries bind
     * contract and module in the same order.
     */
    public void searchContractAutopayment(SearchResult<ContractAutopayment> searchResult, int moduleId, int contractId)
            throws SQLException {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Page page = searchResult.getPage();
        String[] sort = searchResult.getSort();
        List<ContractAutopayment> list = searchResult.getList();
        String sqlWhere = " WHERE contract_id = ? AND module_id=?";
        String query = "SELECT * FROM " + tableName + sqlWhere
                + getSQLOrder(sort, fields)
                + Page.toSqlLimit(page);
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int parameterIndex = 1;
            ps.setInt(parameterIndex++, contractId);
            ps.setInt(parameterIndex++, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(getFromRS(rs));
                }
            }
        }

        query = "SELECT COUNT(*) FROM " + tableName + sqlWhere;
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int parameterIndex = 1;
            ps.setInt(parameterIndex++, contractId);
            ps.setInt(parameterIndex++, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The count query returns a single row, so the record count is set once.
                    Page.setRecordCount(page, rs.getInt(1));
                }
            }
        }
    }

    /**
     * Removes every period of the contract in this module, closed ones included, not just the
     * current one.
     */
    public void cleanForContract(int moduleId, int contractId) throws SQLException {
        String query = "DELETE FROM " + tableName
                +" WHERE contract_id=? AND module_id=?";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, moduleId);

            ps.executeUpdate();
        }
    }

    /**
     * JDBC getInt returns 0 for a SQL NULL, so a row that was never closed yields a userToId of 0.
     * A user name becomes an empty string when UserMap returns null or the user's id is -2 or
     * lower.
     */
    @Override
    protected ContractAutopayment getFromRS(ResultSet resultSet) throws SQLException {
        int userFromId = resultSet.getInt("user_from");
        int userToId = resultSet.getInt("user_to");
        return new ContractAutopayment(resultSet.getInt("id"))
                .setContractId(resultSet.getInt("contract_id"))
                .setModuleId(resultSet.getInt("module_id"))
                .setPeriod(new PeriodWithTime(resultSet.getTimestamp("date_from"), resultSet.getTimestamp("date_to")))
                .setUserFromId(userFromId)
                .setUserFromName(Optional.ofNullable(UserMap.getUser(userFromId))
                        .filter(user -> user.getId() > -2)
                        .map(User::getName)
                        .orElse(""))
                .setUserToId(userToId)
                .setUserToName(Optional.ofNullable(UserMap.getUser(userToId))
                        .filter(user -> user.getId() > -2)
                        .map(User::getName)
                        .orElse(""));
    }

    /**
     * Builds a throwaway DAO on the given connection and checks the current moment.
     */
    public static boolean isContractAutopaymentEnabled(Connection con, int moduleId, int contractId) throws SQLException    {
        return new ContractAutopaymentDao(con).isEnabled(moduleId, contractId);
    }
}
