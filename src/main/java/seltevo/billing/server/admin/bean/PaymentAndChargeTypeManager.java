/*
 * Reads payment types and charge types and their titles, mostly by handing the work to
 * PaymentTypeDao and ChargeTypeDao. The constructor builds both DAOs on the same connection that
 * the class also queries directly. DAO errors (BGException) are printed and turned into an empty
 * list or an empty string, so a caller gets the same result for a failure as for no data. The
 * connection belongs to the caller, and nothing here closes it.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

@Deprecated
public class PaymentAndChargeTypeManager
{
    /**
     * Shared by both DAOs and by the two direct queries below, so all reads run in the same JDBC
     * session and transaction.
     */
    private Connection con;

    PaymentTypeDao paymentTypeDao;
    ChargeTypeDao chargeTypeDao;

    /**
     * Values for the flag filter of the list methods: 0 keeps editable types, 1 keeps non-editable
     * ones, and null keeps both.
     */
    public static final int FLAG_EDITABLE = 0;
    public static final int FLAG_NOTEDITABLE = 1;

    /**
     * Values for the type filter: 0 keeps leaf elements, 1 keeps header (branch) entries, and null
     * keeps both.
     */
    public static final int TYPE_BRANCH = 1;
    public static final int TYPE_LEAF = 0;

    /**
     * Конструктор
     * @param con - соединение с базой данных
     */
    public PaymentAndChargeTypeManager(Connection con)
    {
        this.con = con;
        this.paymentTypeDao = new PaymentTypeDao(con);
        this.chargeTypeDao = new ChargeTypeDao(con);
    }

    /**
     * Only mode 0 selects contract_payment_types; any other value, such as 1 or 7, selects
     * contract_charge_types. Ids are read as strings for the map keys, and an SQLException is
     * passed on to the caller.
     */
    protected Map<String,String> getPaymentOrChargeTypes(int mode) throws SQLException {
        Map<String, String> result = new HashMap<String,String>();

        String tableName = (mode == FLAG_EDITABLE) ? "contract_payment_types" : "contract_charge_types";

        String query = "SELECT id, title FROM " + tableName;

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery() ) {

            while ( rs.next() ) {
                result.put( rs.getString(1), rs.getString(2) );
            }
        }

        return result;
    }

    /**
     * Narrows the result to leaf entries for the given flag and copies them into a list typed by
     * the common IdTitle supertype.
     */
    public List<IdTitle> getChargeTypes(Integer flag) throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        list.addAll(getChargeTypes(flag, TYPE_LEAF));
        return list;
    }

    /**
     * Получает "плоский" список типов расходов и удаленных типов расходов в зависимости от фильтра
     * @param flag   0 - только редактиуемые, 1 - только не редактируемые, null - все
     * @param type   0 - только элементы, 1 - только заголовки, null - все
     * @return       Список полученных типов расходов
     */
    public List<ChargeType> getChargeTypes(Integer flag, Integer type)
    {
        try {
            return chargeTypeDao.list(flag, type, false);
        } catch (BGException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<IdTitle> getPaymentTypes(Integer flag) throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        list.addAll(getPaymentTypes(flag, TYPE_LEAF));
        return list;
    }

    /**
     * Получает "плоский" список типов платежей в зависимости от фильтра
     * @param flag   0 - только редактиуемые, 1 - только не редактируемые, null - все
     * @param type   0 - только элементы, 1 - только заголовки, null - все
     * @throws SQLException
     * @return       Список полученных типов платежей
     */
    public List<PaymentType> getPaymentTypes(Integer flag, Integer type) throws SQLException
    {
        try {
            return paymentTypeDao.list(flag, type);
        } catch (BGException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public String getChargeTitleById( int chid )
    {
        try {
            // An id the DAO rejects with BGException yields an empty title instead of an
            // exception.
            return chargeTypeDao.get(Integer.valueOf(chid)).getTitle();
        } catch (BGException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Forwards to getChargeTitleById with the same argument.
     */
    @Deprecated
    public String getChargeTitleByID( int chid ) throws SQLException
    {
        return getChargeTitleById(chid);
    }

    public String getPaymentTitleById( int pid ) throws SQLException
    {
        try {
            return paymentTypeDao.get(Integer.valueOf(pid)).getTitle();
        } catch (BGException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Deprecated
    public String getPaymentTitleByID( int pid ) throws SQLException
    {
        return getPaymentTitleById(pid);
    }

    /**
     * Returns true when at least one row has the id. An SQLException is printed and reported as
     * false, which is the same answer as for a missing id.
     */
    public boolean isPaymentTypeExists(int id) {
        final String query = "SELECT id FROM contract_payment_types WHERE id = ?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
