/*
 * Turns per-contract sums into balance entries. A negative sum becomes a charge, a positive one a
 * payment, and zero writes nothing; each entry is followed by a balance update for that contract.
 * Sums come either from the data text, as lines of contract title and sum separated by a tab, or,
 * when data is null, from the text-parameter rows whose pid equals the configured parameterId.
 * execute fills the date, type and comment fields from the config before any row is handled, and
 * setBalance reads them for every entry.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.common.TimeUtils;

public class LoaderBalanceUpdateUtil
    extends LoaderBase
{
    /**
     * First day of the configured month, used for both the entry date and its change time.
     */
    private Date date;
    private int chargeTypeId;
    private int paymentTypeId;
    private String comment;

    @Override
    public String execute(String data, String config)
            throws BGException
    {
        final JSONObject configJsonObject = new JSONObject(config);
        final int parameterId = configJsonObject.optInt("parameterId", 0);
        final Calendar cal = TimeUtils.parseCalendar(configJsonObject.optString("date"), "dd.MM.yyyy");
        this.chargeTypeId = configJsonObject.optInt("chargeTypeId");
        this.paymentTypeId = configJsonObject.optInt("paymentTypeId");
        this.comment = configJsonObject.optString("comment");

        String tableName = ContractParameterPrefType.TYPE_TEXT.getTableName();
        try {
            try (
                final ContractDao contractDao = new ContractDao(con, 0);
                final BalanceUtils balanceUtils = new BalanceUtils(con);
            ) {
                final ChargeDao chargeDao = new ChargeDao(con);
                final PaymentDao paymentDao = new PaymentDao(con);
                // Any configured day is moved to the 1st of the same month, so a date on the 15th
                // books every entry on the 1st.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                date = cal.getTime();

                // Non-null data takes priority; the parameter table is read only when no data text
                // is passed.
                if( data != null ) {
                    for( String line : data.split("\n") ) {
                        // Lines without exactly two tab-separated parts are skipped, as are titles
                        // that match no contract. A trailing carriage return stays in the sum but
                        // is removed by trim in setBalance.
                        final String[] parts = line.split("\t");
                        if( parts.length == 2 ) {
                            Contract contract = contractDao.getByTitle(parts[0]);
                            if( contract != null ) {
                                setBalance(contract.getId(), parts[1], chargeDao, paymentDao, balanceUtils);
                            }
                        }
                    }
                } else {
                    // The table name comes from the text parameter type; every contract holding
                    // parameter parameterId yields one entry from its cid and val columns.
                    String query = "SELECT * FROM " + tableName + " WHERE pid=?";
                    try (PreparedStatement psSelect = con.prepareStatement(query)) {
                        int parameterIndex = 1;
                        psSelect.setInt(parameterIndex, parameterId);
                        try (ResultSet resultSet = psSelect.executeQuery()) {
                            while (resultSet.next()) {
                                setBalance(resultSet.getInt("cid"), resultSet.getString("val"), chargeDao, paymentDao, balanceUtils);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including an unparsable sum in a single row, stops the run at that row
            // and is rethrown as BGException after logging.
            logError(ex);
            throw new BGException(ex);
        }
        return null;
    }

    private void setBalance(int contractId, String val, ChargeDao chargeDao, PaymentDao paymentDao, BalanceUtils balanceUtils)
        throws Exception
    {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("contractId = " + contractId);
            getLogger().debug("inSum = " + val);
        }
        // Turns " 1 234,50" into "1234.50": outer whitespace is trimmed, inner spaces are dropped
        // and a decimal comma becomes a point. Anything still not numeric makes the BigDecimal
        // constructor throw.
        val = val.trim().replace(" ", "").replace(',', '.');
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("outSum = " + val);
        }
        BigDecimal sum = new BigDecimal(val);
        // BigDecimal.compareTo gives only -1, 0 or 1, so an exact zero such as "0.00" matches
        // neither branch.
        int result = sum.compareTo(BigDecimal.ZERO);
        if( result == -1 ) {
            // Charges are stored with a positive amount, so a sum of -150.00 is written as a
            // charge of 150.00.
            Charge charge = new Charge().setUserId(-1).setUserId(0)
                    .setContractId(contractId).setTypeId(chargeTypeId).setDate(date)
                    .setComment(comment).setSum(sum.negate()).setTimeChange(date);
            chargeDao.update(charge);
            // The balance is recalculated from the entry date right after each write.
            balanceUtils.updateBalance(date, contractId);
        }
        else if( result == 1 ) {
            Payment payment = new Payment().setId(-1).setUserId(0)
                    .setContractId(contractId).setTypeId(paymentTypeId).setDate(date)
                    .setComment(comment).setSum(sum).setTimeChange(date);
            paymentDao.update(payment);
            balanceUtils.updateBalance(date, contractId);
        }
    }
}
