/*
 * Reads and writes rows of the contract limit change log table through one connection. Searching
 * fills a caller's SearchResult in two passes: a COUNT query sets the page's record count, then
 * the same filter plus sort order and page limit loads the rows, each built by getFromRS. New rows
 * take the database's current time rather than a time from the bean.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class ContractLimitLogManager extends AbstractIdDao<ContractLimitLog> {

    /**
     * Maps client sort keys to column names for getSQLOrder; only the key date is mapped, to the
     * dt column.
     */
    public Map<String, String> fields = new HashMap<String, String>();

    {
        fields.put("date", "dt");
    }

    public ContractLimitLogManager(Connection con) {
        super(con, "log_contract_limit");
    }

    public void searchContractLimitLog(SearchResult<ContractLimitLog> searchResult, int contractId) throws SQLException {
        Objects.requireNonNull(searchResult);

        Page page = searchResult.getPage();
        // Without a page, one page of Integer.MAX_VALUE rows holds everything, and the page is
        // stored back so the caller can read the record count.
        if(page == null) {
            page = new Page(1, Integer.MAX_VALUE);
            searchResult.setPage(page);
        }
        String[] sort = searchResult.getSort();
        Period period = searchResult.getPeriod();
        List<ContractLimitLog> list = searchResult.getList();

        // WHERE true lets the period condition and the contract filter both be appended with AND;
        // psSetPeriod fills the period placeholders from index 1 in both queries below.
        String query = " FROM " + tableName + " WHERE true" + queryPeriod(period, "dt");
        // A contract id of zero or less adds no filter, so the log of every contract is searched.
        if(contractId > 0) {
            query += " AND cid=" + contractId;
        }

        try(PreparedStatement ps = con.prepareStatement("SELECT COUNT(*)" + query)) {
            psSetPeriod(ps, 1, period);

            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    Page.setRecordCount(page, rs.getInt(1));
                }
            }
        }

        // An index past the last page is pulled back to the last page: if getPageCount reports 3,
        // a requested index of 5 becomes 3.
        if(page.getPageIndex() > page.getPageCount()) {
            page.setPageIndex(page.getPageCount());
        }

        // Reusing the same FROM and WHERE text keeps the loaded rows consistent with the count set
        // above.
        try(PreparedStatement ps = con.prepareStatement(
                "SELECT *" + query + ContractLimitLogManager.this.getSQLOrder(sort, fields) +
                        Page.toSqlLimit(page))) {
            psSetPeriod(ps, 1, period);

            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    list.add(getFromRS(rs));
                }
            }
        }
    }

    public void addContractLimitLog(ContractLimitLog contractLimitLog) throws SQLException {
        String query = "INSERT INTO " + tableName + " SET dt=NOW(), uid=?, nvalue=?, cid=?, comment=?, days=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractLimitLog.getUserId());
            ps.setBigDecimal(2, contractLimitLog.getLimitValue());
            ps.setInt(3, contractLimitLog.getContractId());
            // A null comment is stored as an empty string.
            ps.setString(4, contractLimitLog.getComment() != null ? contractLimitLog.getComment() : "");
            ps.setInt(5, contractLimitLog.getDays());
            ps.executeUpdate();
        }
    }

    public void deleteContractLimitLog(int contractId, int userId) throws SQLException {
        // Removes every log row of this user on this contract, not a single entry.
        String query = "DELETE FROM " + tableName + " WHERE cid=? AND uid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setInt(2, userId);
            ps.executeUpdate();
        }
    }

    @Override
    protected void updateImpl(ContractLimitLog contractLimitLog) throws SQLException {
    }

    /**
     * The user name comes from UserMap and falls back to a placeholder holding the id, e.g. "???
     * [#12]" for uid 12; the days column is read as text and parsed by Utils.parseInt.
     */
    @Override
    protected ContractLimitLog getFromRS(ResultSet rs) throws SQLException {
        int userId = rs.getInt("uid");
        return new ContractLimitLog()
                .setContractId(rs.getInt("cid"))
                .setDate(rs.getTimestamp("dt"))
                .setUserId(userId)
                .setUserName(Optional.ofNullable(UserMap.getUser(userId)).map(User::getName)
                        .orElse("??? [#" + userId + "]"))
                .setLimitValue(rs.getBigDecimal("nvalue"))
                .setComment(rs.getString("comment"))
                .setDays(Utils.parseInt(rs.getString("days")));
    }
}
