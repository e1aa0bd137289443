/*
 * Reads rows of contract_limit_manage as ContractLimitMovement objects through the inherited
 * id-based DAO; rows can be listed for a contract and a period but not updated here.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitMovement;
import ru.seltevo.common.TimeUtils;

public class ContractLimitMovementDao extends AbstractIdDao<ContractLimitMovement>
{
    public ContractLimitMovementDao(Connection con)
    {
        super(con, "contract_limit_manage");
    }

    @Override
    protected ContractLimitMovement getFromRS(ResultSet rs)
        throws SQLException
    {
        return new ContractLimitMovement()
            .setId( rs.getInt( "id" ))
            .setAmount(rs.getBigDecimal("summ"))
            .setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("date1")))
            .setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("date2")))
            .setStatus(rs.getInt("status"));
    }

    /**
     * Picks rows whose period overlaps dateFrom to dateTo. A null bound is sent as true and
     * switches its test off, and a null date1 or date2 counts as open. With dateFrom day 10 and
     * dateTo day 20, a row starting on day 5 with no date2 matches.
     */
    public List<ContractLimitMovement> list(int contractId, Date dateFrom, Date dateTo)
        throws SQLException
    {
        final java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        final java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);
        return super.list("cid=? AND (? OR date1 IS NULL OR date1<=?) AND (? OR date2 IS NULL OR date2>=?)", "date1", contractId, sqlDateTo == null, sqlDateTo, sqlDateFrom == null, sqlDateFrom);
    }

    @Override
    protected void updateImpl(ContractLimitMovement b)
        throws SQLException
    {
        // Updates through this DAO are refused at runtime.
        throw new UnsupportedOperationException();
    }
}
