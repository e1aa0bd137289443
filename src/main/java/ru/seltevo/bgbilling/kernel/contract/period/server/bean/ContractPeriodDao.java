/*
 * Data access for the contract_period table. generate_event holds three states: 0 means no close
 * event, 1 means an event is wanted but not yet sent, and 2 means it was sent.
 * searchContractPeriod returns one page of periods, and getContractPeriodList finds periods still
 * waiting for their event. setSentCloseEventFlag moves a row from 1 to 2 and reports whether it
 * did, so it acts as a one-time claim before publishing. deleteForContract removes every period of
 * a contract.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class ContractPeriodDao extends AbstractIdDao<ContractPeriod>
{
    public ContractPeriodDao(Connection con)
    {
        super(con, "contract_period");
    }

    /**
     * Fills the list of the given result in place and stores the total row count in its page.
     */
    public void searchContractPeriod(SearchResult<ContractPeriod> searchResult, int contractId) throws SQLException
    {
        List<ContractPeriod> list = searchResult.getList();
        Page page = searchResult.getPage();
        // A missing page is replaced by a default Page so that the limit clause and the record
        // count still have one to work with.
        if (page == null)
        {
            page = new Page(1, -1);
        }

        // SQL_CALC_FOUND_ROWS lets MySQL report the total of matching rows ignoring LIMIT, which
        // is read after the select.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE true";

        // A contract id of 0 or below adds no filter, so rows of all contracts are returned.
        if (contractId > 0)
        {
            query += " AND contract_id=?";
        }

        query += Page.toSqlLimit(page);

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            // Parameter index advances only if the optional contract filter was added.
            int parameterIndex = 1;
            if (contractId > 0)
            {
                ps.setInt(parameterIndex++, contractId);
            }

            try (ResultSet resultSet = ps.executeQuery())
            {
                while (resultSet.next())
                {
                    list.add(getFromRS(resultSet));
                }
            }
        }

        // Must follow the select on the same connection, because the found-rows count refers to
        // the last query run there.
        Page.setRecordCount(page, ServerUtils.foundRows(con));
    }
    
    public boolean setSentCloseEventFlag(int id) throws SQLException
    {
        // The generate_event=1 condition makes this a compare-and-set: for two calls on the same
        // id only the first changes a row and gets true; a row at 0 or already at 2 gives false.
        String query = "UPDATE " + tableName + " SET generate_event=2 WHERE  id=? AND generate_event=1";
        
        try(PreparedStatement psUpdateSet = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            psUpdateSet.setInt(1, id);
            return psUpdateSet.executeUpdate() > 0;
        }
    }

    @Override
    protected ContractPeriod getFromRS(ResultSet rs) throws SQLException
    {
        // Decodes the state: 0 gives no event and not sent, 1 gives event wanted and not sent, 2
        // gives both true.
        int generateEvent = rs.getInt("generate_event");
        return new ContractPeriod(rs.getInt("id")).setContractId(rs.getInt("contract_id")).setUserId(
                rs.getInt("user_id")).setPeriod(new PeriodWithTime(rs.getTimestamp("date_from"), rs.getTimestamp(
                "date_to"))).setLastUpdate(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("lm"))).setGenerateCloseEvent(
                generateEvent > 0).setSentCloseEvent(generateEvent > 1).setJobId(rs.getLong("job_id"));
    }

    @Override
    protected void updateImpl(ContractPeriod contractPeriod) throws SQLException
    {
        Objects.requireNonNull(contractPeriod);

        // An id above zero updates that row; any other id inserts a new one.
        boolean update = contractPeriod.getId() > 0;

        // Insert and update share the same SET list; the WHERE clause is appended only for update.
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET contract_id =?, date_from=?, date_to=?, generate_event=?," +
                " user_id=?, job_id=?" + (update ? " WHERE id=?" : "");

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;

            ps.setInt(index++, contractPeriod.getContractId());
            // getPeriod() is dereferenced here, so a bean without a period cannot be saved.
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractPeriod.getPeriod().getDateFrom()));
            ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractPeriod.getPeriod().getDateTo()));
            // Inverse of getFromRS: with the flag off the value is 0 whatever the sent state,
            // otherwise 2 if already sent and 1 if not.
            ps.setInt(index++, contractPeriod.isGenerateCloseEvent() ? contractPeriod.isSentCloseEvent() ? 2 : 1 : 0);
            ps.setInt(index++, contractPeriod.getUserId());
            ps.setLong(index++, contractPeriod.getJobId());

            // index now points at the slot after job_id, which is the position of the WHERE id
            // placeholder in the update form.
            executeUpdate(contractPeriod, index, ps);
        }
    }
    
    /**
     * period is a number of seconds added to the current time, e.g. 60 selects pending periods
     * ending before one minute from now; rows at 0 or 2 are skipped.
     */
    public List<ContractPeriod> getContractPeriodList(long period) throws SQLException
    {
        List<ContractPeriod> list = new ArrayList<>();
        
        String query = "SELECT * FROM " + tableName + " WHERE date_to < ? AND generate_event=1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            // The horizon is taken from the local clock of the JVM at call time.
            ps.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().plusSeconds(period)));

            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    list.add(getFromRS(resultSet));
                }
            }
        }

        return list;
    }

    public void deleteForContract(int contractId) throws SQLException
    {
        // Removes all periods of the contract; when it has none the statement changes nothing.
        String query = "DELETE FROM " + tableName + " WHERE contract_id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.executeUpdate();
        }
    }
}
