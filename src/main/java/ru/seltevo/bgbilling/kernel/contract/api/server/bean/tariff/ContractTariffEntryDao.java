/*
 * Builds a single date-ordered view of what applies to a contract by combining its tariff plan
 * rows with its tariff tree links. The list method runs one UNION query and maps each row by
 * column position through getFromRS, so both halves of the UNION must keep the same column order.
 * Any SQLException is rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.common.TimeUtils;

public class ContractTariffEntryDao {

    private final Connection con;

    public ContractTariffEntryDao(final Connection con) {
        this.con = con;
    }

    /**
     * A null date means no end-date filter; otherwise only rows ending on or after date, or with
     * no end, are kept. Contract-level rows (entity 0/0) are always included along with those of
     * the given entity.
     */
    public List<ContractTariffEntry> list(final int contractId, final Date date, final int entityMid, final int entityId) throws BGException {
        // The literal 1/0 in the seventh column marks which half a row came from. Tree-link rows
        // fill the plan-only columns with 0 or ''. The self-join on replaced_tariff supplies the
        // tariff plan of the row being replaced. ORDER BY 3 sorts by date1.
        final String query =
                "(SELECT contract_tariff.id, tariff_plan.tree_id, contract_tariff.date1, contract_tariff.date2, "
                        + "contract_tariff.emid, contract_tariff.eid, 1, contract_tariff.pos, tariff_plan.title, tariff_plan.id, "
                        + "contract_tariff.comment, contract_tariff.replaced_from, replaced_tariff.tpid,tariff_plan.title_web,tariff_plan.comment "
                        + "FROM contract_tariff "
                        + "INNER JOIN tariff_plan ON contract_tariff.tpid=tariff_plan.id "
                        + "LEFT JOIN contract_tariff as replaced_tariff ON contract_tariff.replaced_from>0 AND contract_tariff.replaced_from=replaced_tariff.id "
                        + "WHERE contract_tariff.cid=? AND (? OR isNull(contract_tariff.date2) OR contract_tariff.date2='0000-00-00' OR contract_tariff.date2>=?) "
                        + "AND ((contract_tariff.emid=0 AND contract_tariff.eid=0) OR (contract_tariff.emid=? AND contract_tariff.eid=?))) "
                        + "UNION "
                        + "(SELECT id, tree_id, date1, date2, emid, eid, 0, pos, title, 0, '', 0, 0,title_web,'' "
                        + "FROM contract_tree_link "
                        + "WHERE cid=? AND (? OR date2 IS NULL OR date2>=?) "
                        + "AND ((emid=0 AND eid=0) OR (emid=? AND eid=?))) "
                        + "ORDER BY 3 ASC";
        final java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        try {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, contractId);
                // Binding true makes the leading "?" pass every row, turning the date filter off
                // when no date is given.
                ps.setBoolean(2, date == null);
                ps.setDate(3, sqlDate);
                ps.setInt(4, entityMid);
                ps.setInt(5, entityId);

                // Parameters 6 to 10 repeat 1 to 5 for the contract_tree_link half of the UNION.
                ps.setInt(6, contractId);
                ps.setBoolean(7, date == null);
                ps.setDate(8, sqlDate);
                ps.setInt(9, entityMid);
                ps.setInt(10, entityId);

                final List<ContractTariffEntry> result = new ArrayList<>();
                final ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }

                return result;
            }
        } catch (SQLException ex) {
            throw new BGException("error get list", ex);
        }
    }

    /**
     * Columns are read by position because the names come from the first SELECT of the UNION.
     */
    private ContractTariffEntry getFromRS(final ResultSet rs) throws SQLException {
        final ContractTariffEntry result = new ContractTariffEntry();

        result.setId(rs.getInt(1));
        result.setTreeId(rs.getInt(2));
        result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate(3)));
        result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate(4)));
        result.setEntityMid(rs.getInt(5));
        result.setEntityId(rs.getInt(6));
        // Tree-link rows carry 0 in this column, so they are the ones flagged personal.
        result.setPersonal(rs.getInt(7) == 0);
        result.setPosition(rs.getInt(8));
        result.setTitle(rs.getString(9));
        result.setTariffPlanId(rs.getInt(10));
        result.setComment(rs.getString(11));
        result.setReplacedFromContractTariffId(rs.getInt(12));
        // Reads 0 when there is no replaced row, since the LEFT JOIN then yields NULL.
        result.setReplacedFromTariffId(rs.getInt(13));
        result.setWebTitle(rs.getString(14));
        result.setTariffPlanComment(rs.getString(15));

        return result;
    }

}
