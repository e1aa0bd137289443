/*
 * Decides whether a contract may have its limit lowered and, if so, which configured parameter
 * block applies. The load method turns numbered server settings into a list of parameter blocks.
 * getContractLimitParameters picks the block whose labels match the contract's labels, then checks
 * the per-contract mode stored in contract_limit_manage_mode and the counts of open rows in
 * contract_limit_manage, throwing BGMessageException at the first failed check. setLimitManageMode
 * writes that mode row and appends to its log table, and every query runs on the connection given
 * to the constructor.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ContractLimitManager
    extends BGLogger
{
    /**
     * Values of the status column in contract_limit_manage; getContractLimitParameters counts rows
     * having the first two of them.
     */
    public final static int VPAY_NOT_PAYOFFED = 0;
    public final static int VPAY_PARTIAL_PAYOFFED = 1;
    public final static int VPAY_PAYOFFED = 2;
    public final static int VPAY_EXPIRED = 3;

    /**
     * Values of the mode column in contract_limit_manage_mode that refuse a lowering; any other
     * mode, such as 0, lets the later checks run.
     */
    private final static int MODE_DISABLED = 1;
    private final static int MODE_DISABLED_FOR_EXPIRED = 2;

    /**
     * Connection used by every query here and by the ContractLabelDao built on each call; this
     * class neither commits nor closes it.
     */
    private Connection con;

    public ContractLimitManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Reads blocks contract.limit.1, contract.limit.2 and so on, stopping at the first number
     * whose label ids are missing, so with blocks 1, 2 and 4 set only the first two load. Each
     * absent key takes the default written beside it, for example mindays 1, maxdays 10, minsumm
     * 10 and minlimit -100.
     */
    private static final List<ContractLimitParameters> load(Setup setup)
    {
        final List<ContractLimitParameters> result = new ArrayList<>();
        Set<Integer> contractLabelIds = null;
        for (int i=1; (contractLabelIds = getContractLabelIds(setup, i)) != null; i++) {
            final String prefix = "contract.limit." + i;
            result.add(new ContractLimitParameters(contractLabelIds, setup.getInt(prefix +".maxnotpayoffed", 0), setup.getInt(prefix +".maxpartialpayoffed", 0), setup.getInt(prefix + ".maxexpiredforblock", 0),//
                setup.getInt(prefix +".mindays", 1), setup.getInt(prefix + ".maxdays", 10), setup.getInt(prefix + ".delaydays", 30), setup.getInt(prefix + ".mode.default", MODE_DISABLED), setup.getBigDecimal(prefix + ".minsumm", new BigDecimal(10)), setup.getBigDecimal(prefix + ".maxsumm", new BigDecimal(100)), setup.getBigDecimal(prefix + ".minlimit", new BigDecimal(-100))));
        }
        return result;
    }

    /**
     * Returns null when label.ids is absent for block n, which ends the loop in load; an old
     * groups key is not read as ids but only logged as an error asking for it to be renamed.
     */
    private static Set<Integer> getContractLabelIds(Setup setup, int n)
    {
        String ids = setup.get("contract.limit." + n + ".label.ids", null);
        if (ids != null) {
            return Utils.toIntegerSet(ids);
        } else {
            String groupIds = setup.get("contract.limit." + n + ".groups", null);
            if (groupIds != null) {
                LogManager.getLogger().error("ВНИМАНИЕ!!! Параметр \"contract.limit." + n + ".groups\" необходимо заменить на \"contract.limit." + n + ".label.ids\"");
            }
        }

        return null;
    }

    /**
     * Config holding the parsed blocks; only serverSetup is read, while moduleId and moduleSetup
     * are ignored.
     */
    private static class Conf
        extends Config
    {
        final List<ContractLimitParameters> contractLimitParameters;

        public Conf(int moduleId, ModuleSetup moduleSetup, Setup serverSetup)
        {
            this.contractLimitParameters = load(serverSetup);
        }
    }

    public ContractLimitParameters getContractLimitParameters(final Setup setup, final Contract contract)
        throws BGException
    {
        return getContractLimitParameters(setup, contract.getId());
    }

    /**
     * Checks run in a fixed order and the first failure throws: label match, stored mode, expired
     * count, then open row counts. The matched block is returned only when all of them pass, and
     * SQL errors are wrapped in BGException.
     */
    public ContractLimitParameters getContractLimitParameters(final Setup setup, final int contractId)
        throws BGException
    {
        List<ContractLimitParameters> contractLimitParameters = setup.getConfig(0, Conf.class).contractLimitParameters;
        // Falls back to parsing the settings directly when the config object holds no list.
        if (contractLimitParameters == null) {
            contractLimitParameters = load(setup);
        }

        try {
            final ContractLabelDao contractLabelDao = new ContractLabelDao(con);
            final List<Integer>  contractLabelIds = contractLabelDao.getContractLabelIds(contractId);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("contractLimitParameters.size() = ", contractLimitParameters.size());
                getLogger().debug("contractId: {}; contractLabelIds: {}", contractId, Utils.toString(contractLabelIds));
            }


            ContractLimitParameters l = null;
            for(Iterator<ContractLimitParameters> i = contractLimitParameters.iterator(); i.hasNext(); ) {

                l = i.next();

                getLogger().debug("contractLimitParameters.getContractLabelIds() = {}", Utils.toString(l.getContractLabelIds()));

                // The first block in config number order that shares at least one label with the
                // contract wins; later blocks are not examined even if they also match.
                if (l.getContractLabelIds().stream().anyMatch(id -> contractLabelIds.contains(id))) {
                    break;
                }
                // Cleared so that finishing the loop without a match leaves l null.
                l = null;
            }

            if (l == null) {
                throw new BGMessageException("Возможность понижения лимита заблокирована" +
                    " (не найдена подходящая конфигурация)" +
                    " [contractLabelIds=" + Utils.toString(contractLabelIds) + "]", "contractLimitManage.disabled");
            }

            // Without a row for the contract, the block's default mode and a count of 0 apply;
            // with several rows, the last one read wins.
            int mode = l.getDefaultMode();
            int cnt = 0;
            // Проверка параметра блокировки понижений
            String query = "SELECT mode, cnt" +
                        " FROM contract_limit_manage_mode" +
                        " WHERE cid=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt( 1, contractId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        mode = rs.getInt( 1 );
                        cnt = rs.getInt( 2 );
                    }
                }
            }

            switch (mode) {
                case MODE_DISABLED:
                    throw new BGMessageException("Возможность понижения лимита заблокирована в договоре", "contractLimitManage.disabled");

                case MODE_DISABLED_FOR_EXPIRED:
                    throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"), "contractLimitManage.disabledForExpired");
            }

            // A maxexpiredforblock of 0 turns this check off. With 3, a stored cnt of 3 blocks
            // lowering, and mode 2 is saved under user 0 so later calls stop at the mode switch
            // above.
            if (l.getMaxExpiredForBlock() > 0 && l.getMaxExpiredForBlock() <= cnt) {
                setLimitManageMode(0, contractId, MODE_DISABLED_FOR_EXPIRED);
                throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"), "contractLimitManage.disabledForExpired");
            }

            int notPayoffed = 0;
            int partialPayoffed = 0;
            try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?"))
            {
                ps.setInt( 1, contractId);
                ps.setInt( 2, VPAY_NOT_PAYOFFED);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        notPayoffed = rs.getInt( 1);
                    }
                }

                // The same statement is reused with only the status parameter changed, so the
                // contract id stays bound.
                ps.setInt( 2, VPAY_PARTIAL_PAYOFFED);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        partialPayoffed = rs.getInt( 1);
                    }
                }
            }

            // A count equal to the maximum still passes. With the default maxnotpayoffed of 0, a
            // single row that is not paid off (1 > 0) blocks lowering.
            if (l.getMaxNotPayoffed() < notPayoffed || l.getMaxPartialPayoffed() < partialPayoffed) {
                throw new BGMessageException(setup.get("limit.max.current.msg", "Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений"), "contractLimitManage.limited");
            }
            return l;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Stores the mode for a contract, creating its row if needed, and on success appends a log row
     * with the user, mode and contract.
     */
    public void setLimitManageMode(int userId, int contractId, int mode)
        throws BGException
    {
        boolean update = false;
        String query = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt( 1, mode);
            // Setting a mode also resets the stored cnt to 0.
            ps.setInt( 2, 0);
            ps.setInt( 3, contractId);
            update = ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }

        // No row was updated, so a new one is inserted; cnt is not set here and takes the column's
        // default.
        if (!update) {
            query = "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt( 1, contractId);
                ps.setInt( 2, mode);
                ps.executeUpdate();
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }

        // The log insert runs whether the row was updated or inserted; values are bound by
        // position, so they must follow the table's column order.
        query = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt( 1, userId);
            ps.setInt( 2, mode);
            ps.setInt( 3, contractId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
}
