/*
 * Abstract base for actions that turn a contract's balance for a period into XML report tables.
 * Each report has an overload that writes under the action's rootNode and another that takes an
 * explicit parent element. Each report creates a "table" element with a "data" child, adds one
 * "row" per record, and puts the total on the table as attributes. Monthly balances come from
 * BalanceDao, accruals from BalanceService, payments from PaymentDao, and charges from direct SQL
 * on contract_charge. Each of the last three may add a sibling "sub_table" for subordinate
 * contracts, and those amounts are folded into the same total.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Таблицы баланса, наработки, расходов и приходов контракта за заданный период
 */
public abstract class ActionContractBalanceBase extends ActionBase
{
    /**
     * Convenience form that writes the monthly balance table under the action's own rootNode.
     */
    protected void balance(Period period)
    throws SQLException
    {
        this.balance(rootNode, period);
    }

    /**
     * Emits five rows per month, all sharing the same f0 month label: incoming saldo, payments,
     * accruals, charges and outgoing balance, in that order.
     */
    protected void balance(Element rootNode, Period period)
    throws SQLException
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        List<ContractBalance> list = new BalanceDao(con).getContractBalanceList(getContractId(), period);

        for (ContractBalance balance : list)
        {
            // getMonth() is 1-based, so it is shifted to index monthNames; for example month 1
            // gives monthNames[0], and a value of 0 or 13 falls outside the array and is shown as
            // "-".
            int mm = balance.getMonth()-1;
            String date = ((mm >= 0 && mm < TimeUtils.monthNames.length) ? TimeUtils.monthNames[mm] : "-")+" "+balance.getYear();

            Element row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Входящий остаток на начало месяца");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getIncomingSaldo()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Приход за месяц");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getPayments()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Наработка за месяц");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getAccounts()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Расход за месяц");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.getCharges()));

            row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", "Исходящий остаток на конец месяца");
            row.setAttribute("f2", Utils.formatBigDecimalSumm(balance.toBalance()));
        }

        // The five totals are read from the last month only, not summed over the list, and an
        // empty list gives zero; note that the summa order (saldo, charges, accruals, payments,
        // balance) differs from the row order above.
        table.setAttribute("summa1", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getIncomingSaldo() : BigDecimal.ZERO));
        table.setAttribute("summa2", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getCharges() : BigDecimal.ZERO));
        table.setAttribute("summa3", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getAccounts() : BigDecimal.ZERO));
        table.setAttribute("summa4", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).getPayments() : BigDecimal.ZERO));
        table.setAttribute("summa5", Utils.formatBigDecimalSumm(list.size() > 0 ? list.get(list.size()-1).toBalance() : BigDecimal.ZERO));
    }

    /**
     * Convenience form that writes the accrual table under rootNode.
     */
    protected void balanceAccount(Period period, ContractDao contractDao) throws Exception {
        this.balanceAccount(rootNode, period, contractDao);
    }

    /**
     * Список наработки контракта и подключенных подчинённых за заданный период
     *
     * @param rootNode
     * @param period
     * @throws Exception
     */
    protected void balanceAccount(Element rootNode, Period period, ContractDao contractDao) throws Exception {
        // Service titles are looked up per row in the directory obtained with argument 0; one
        // Calendar is reused for every row's date.
        Directory<Service> serviceDirectory = context.getDirectory(Service.class,0);
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        BigDecimal summa = BigDecimal.ZERO;
        Calendar cal = Calendar.getInstance();

        BalanceService service = context.getService(BalanceService.class, 0);

        // The contract's own accruals use 1 as the third argument, and the subordinate table below
        // uses 3.
        SearchResult<ContractAccount> contractAccountList = service.contractAccountList(getContractId(), period, 1);

        for (ContractAccount account : contractAccountList.getList()) {
            int sid = account.getServiceId();

            // A service id missing from the directory yields an empty title instead of failing.
            String title = serviceDirectory.getDirectoryItem(sid)!=null? serviceDirectory.getDirectoryItem(sid).getTitle():"";
            cal.setTime(account.getDate());
            // Unlike balance(), this label puts the year before the month name.
            String date = cal.get(Calendar.YEAR)+" "+TimeUtils.monthNames[cal.get(Calendar.MONTH)];

            Element row = createElement(data, "row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", title);
            row.setAttribute("f2", Utils.formatBigDecimalSumm(account.getSum()));
            row.setAttribute("date", date);
            row.setAttribute("title", title);
            row.setAttribute("sid", String.valueOf(sid));
            row.setAttribute("summa",Utils.formatBigDecimalSumm(account.getSum()));
        }

        // The total comes from the SearchResult's own sum, not from adding up the emitted rows.
        summa = summa.add(contractAccountList.getSum());

        Contract contract = contractDao.get(getContractId());

        ContractUtils contractUtils = new ContractUtils(con);

        // The subordinate table is built only when the contract has a non-blank dependent
        // sub-contract list.
        if (Utils.notBlankString(contract.getDependSubList())) {
            Element subTable = createElement(rootNode, "sub_table");
            data = createElement(subTable, "data");
            contractAccountList = service.contractAccountList(getContractId(), period, 3);

            for (ContractAccount account : contractAccountList.getList()) {

                String title = serviceDirectory.getDirectoryItem(account.getServiceId())!=null? serviceDirectory.getDirectoryItem(account.getServiceId()).getTitle():"";
                cal.setTime(account.getDate());
                String date = cal.get(Calendar.YEAR) + " " + TimeUtils.monthNames[cal.get(Calendar.MONTH)];
                Element row = createElement(data, "row");
                // Each subordinate row carries the owning contract's title, resolved through
                // ContractUtils on the same connection.
                row.setAttribute("contract", contractUtils.getContractTitle(account.getContractId(), false));
                row.setAttribute("date", date);
                row.setAttribute("service", title);
                row.setAttribute("summa", Utils.formatBigDecimalSumm(account.getSum()));
                row.setAttribute("sid", String.valueOf(account.getServiceId()));
                row.setAttribute("cid", String.valueOf(account.getContractId()));
            }
            summa = summa.add(contractAccountList.getSum());
        }
        // Because summa already includes the subordinate sum, the main table's total covers both
        // tables.
        table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
    }

    /**
     * Convenience form that writes the charge table under rootNode.
     */
    protected void balanceCharges(Period period, ContractDao contractDao)
    		throws Exception {
        this.balanceCharges(rootNode, period, contractDao);
    }

    protected void balanceCharges(Element rootNode, Period period, ContractDao contractDao)
    		throws Exception {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        BigDecimal summa = BigDecimal.ZERO;

        String query;

        // Both date bounds are inclusive, and a charge with no matching type row shows '<пусто>'.
        // The row-building code below reads columns by position: 1 id, 2 type title, 3 comment, 4
        // date, 5 amount, 6 type flag, 7 user id, 8 last modification time.
        query = "SELECT t1.id, if (t2.title IS NULL, '<пусто>', t2.title), comment, dt, summa, t2.flag, t1.uid, t1.lm "+
                "FROM contract_charge AS t1 "+
                "LEFT JOIN contract_charge_types as t2 ON t1.pt=t2.id "+
                "WHERE cid=? AND dt>=? AND dt<=? "+
                "ORDER BY dt, pt";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, getContractId());
            ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(period.getDateTo()));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Unlike the accrual and payment reports, the total is accumulated row by row
                    // from column 5.
                    summa = summa.add(rs.getBigDecimal(5));

                    Element row = createElement(data, "row");
                    row.setAttribute("f0", rs.getString(1));
                    // f1 carries the type's flag column, and the type title goes to f4.
                    row.setAttribute("f1", rs.getString(6));
                    row.setAttribute("f2", TimeUtils.formatDate(rs.getDate(4)));
                    row.setAttribute("f3", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
                    row.setAttribute("f4", rs.getString(2));
                    row.setAttribute("f5", rs.getString(3));
                    row.setAttribute("f6", TimeUtils.formatFullDate(rs.getTimestamp(8)));
                    // f7 is set only when UserMap knows the user id; otherwise the attribute is
                    // left out.
                    User user = UserMap.getUser(rs.getInt(7));
                    if (user != null)
                    {
                        row.setAttribute("f7", user.getName());
                    }
                }
            }
        }

        // The contract is read again here only to get its dependent sub-contract list.
        Contract contract = ContractDao.getContract(con, getContractId());

        if (Utils.notBlankString(contract.getDependSubList())) {

            Element subTable = createElement(rootNode, "sub_table");
            data = createElement(subTable, "data");

            // The dependent list text is placed directly inside IN ( ... ), and only the two dates
            // are bound as parameters; the rows are ordered by contract, then date, then type.
            query = "SELECT contract.title, dt, type.title, summa "+
                    "FROM contract_charge "+
                    "LEFT JOIN contract ON contract_charge.cid=contract.id "+
                    "LEFT JOIN contract_charge_types AS type ON contract_charge.pt=type.id "+
                    "WHERE cid IN ( "+contract.getDependSubList()+" ) AND dt>=? AND dt<=? "+
                    "ORDER BY cid, dt, pt";

            try (PreparedStatement  ps = con.prepareStatement(query)) {
                ps.setDate(1, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
                ps.setDate(2, TimeUtils.convertDateToSqlDate(period.getDateTo()));

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        summa = summa.add(rs.getBigDecimal(4));

                        Element row = createElement(data, "row");
                        row.setAttribute("contract", rs.getString(1));
                        row.setAttribute("date", TimeUtils.formatDate(rs.getDate(2)));
                        row.setAttribute("type", rs.getString(3));
                        row.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
                    }
                }
            }
        }
        // The total includes the subordinate charges added in the loop above.
        table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
    }

    /**
     * Convenience form that writes the payment table under rootNode.
     */
    protected void balancePayments(final Period period)
    		throws Exception
    {
        this.balancePayments(rootNode, period);
    }

    /**
     * @param rootNode
     * @param period
     * @throws Exception
     */
    protected void balancePayments(Element rootNode, Period period) throws Exception {

        // Builds the main payment table and, when subordinate payments exist, a sub_table; both
        // feed one total.
        Element table = createElement(rootNode, "table");

        Element data = createElement(table, "data");
        BigDecimal summa = BigDecimal.ZERO;

        try
        {
            PaymentDao paymentDao = new PaymentDao(con);

            // основные платежи
            SearchResult<Payment> paymentList = paymentDao.getPaymentList(getContractId(), period, 1);

            // Payment types come from this module's directory (mid), and user names from the
            // global one (0).
            Directory<PaymentType> paymentDirectory = context.getDirectory( PaymentType.class, mid );
            Directory<UserInfo> userDirectory = context.getDirectory( UserInfo.class, 0  );

            for (Payment p : paymentList.getList()) {
                Element row = createElement(data, "row");
                row.setAttribute( "f0",Integer.toString(p.getId()) );
                // f1 is "0" when the payment type is editable and "1" when it is not.
                row.setAttribute( "f1", paymentDirectory.getDirectoryItem( p.getTypeId() ).getEditable()?"0":"1" );
                row.setAttribute( "f2", TimeUtils.formatDate( p.getDate() ) );
                row.setAttribute( "f3", Utils.formatBigDecimalSumm( p.getSum() ) );
                // A blank type title is shown as '<пусто>'.
                row.setAttribute( "f4", Utils.isBlankString( paymentDirectory.getDirectoryItem( p.getTypeId() ).getTitle() )?"<пусто>":paymentDirectory.getDirectoryItem( p.getTypeId() ).getTitle() );
                row.setAttribute( "f5", p.getComment() );
                row.setAttribute( "f6", TimeUtils.formatFullDate( p.getTimeChange() ) );
                UserInfo userInfo = userDirectory.getDirectoryItem( p.getUserId() );
                if ( userInfo != null )
                {
                    row.setAttribute( "f7", userInfo.getName() );
                }
            }

            summa = summa.add(paymentList.getSum());

            ContractUtils contractUtils = new ContractUtils(con);

            // платежи подчиненных договоров
            SearchResult<Payment> subPaymentList = paymentDao.getPaymentList(getContractId(), period, 3);

            // Here the sub_table appears only when subordinate payments were actually found, not
            // when a dependent list exists as in the other reports.
            if (subPaymentList.getList().size() > 0) {

                Element subTable = createElement(rootNode, "sub_table");
                data = createElement(subTable, "data");

                for (Payment p : subPaymentList.getList()) {
                    Element row = createElement(data, "row");
                    row.setAttribute( "contract", contractUtils.getContractTitle(p.getContractId(), false) );
                    row.setAttribute( "date", TimeUtils.formatDate( p.getDate() ) );
                    row.setAttribute( "type",  paymentDirectory.getDirectoryItem( p.getTypeId() ).getTitle() );
                    row.setAttribute( "summa", Utils.formatBigDecimalSumm( p.getSum() ) );
                }
                summa = summa.add(subPaymentList.getSum());
            }

        } catch (DOMException | BGException e) {
            throw e;
        }
        // Of the four reports, only this one calls prepareElementToSerialize, and it runs on the
        // whole rootNode after the total is set.
        table.setAttribute("summa", Utils.formatBigDecimalSumm(summa));
        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
