/*
 * Finds contracts whose customer's INN (taxpayer number) equals the search string. The code looks
 * up legal-entity customers, individual customers or both, depending on the contract-type filter.
 * It collects the contract ids linked to each matching customer into one set, loads each contract,
 * and drops those excluded by the sub-contract and hidden filters. It returns one JSON row per
 * remaining contract. The row keys match the columns that metadata declares.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server.searchimpl;

import jakarta.xml.ws.Holder;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchableFilters;
import ru.seltevo.bgbilling.kernel.contract.search.server.AbstractContractSearchable;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.common.model.Page;

/**
 * Search implementation that is used only when check accepts the input; search and metadata then
 * produce rows and their column titles.
 */
public class SearchContractsByCustomerInn
    extends AbstractContractSearchable
{
    /**
     * Column key for the status column in metadata; convertJSONFromContract writes the same key as
     * a literal.
     */
    private final String CONTRACT_STATUS = "status";

    /**
     * Accepts an optional sign followed by digits, at most 12 characters including the sign. For
     * example "+1234567890" (11 characters) passes and "1234567890123" (13) fails. searchData must
     * not be null, since matches is called on it directly.
     */
    @Override
    public boolean check(String searchData)
    {
        if (!searchData.matches("[-+]?\\d+"))
        {
            return false;
        }
        if (searchData.length() > 12)
        {
            return false;
        }
        return true;
    }

    @Override
    public List<JSONObject> search(String searchData, int moduleId, ContractSearchableFilters filters, Holder<Page> pageHolder)
        throws Exception
    {
        ServerContext serverContext = ServerContext.get();
        Connection con = serverContext.getConnection();
        List<JSONObject> result = new ArrayList<>();
        Set<Integer> cidsOfCustomer = new HashSet<>();
        CustomerDao customerDao = new CustomerDao(con);
        String CUSTOMER_INN_KEY = "/customer/inn";
        if (filters.getTypeContract() == -1)
        {
            JSONArray customers = customerDao.searchByKey(Customer.CustomerType.JUR_CUSTOMER, CUSTOMER_INN_KEY, searchData);
            for (int x = 0; x < customers.length(); x++)
            {
                JSONObject customer = customers.optJSONObject(x);
                cidsOfCustomer.addAll(getCidsOfCustomer(customer.optInt("id"), customerDao));
            }
            customers = customerDao.searchByKey(Customer.CustomerType.FIZ_CUSTOMER, CUSTOMER_INN_KEY, searchData);
            for (int x = 0; x < customers.length(); x++)
            {
                JSONObject customer = customers.optJSONObject(x);
                cidsOfCustomer.addAll(getCidsOfCustomer(customer.optInt("id"), customerDao));
            }
        }
        else
        {
            Customer.CustomerType type = filters.getTypeContract() == 0 ? Customer.CustomerType.FIZ_CUSTOMER : Customer.CustomerType.JUR_CUSTOMER;
            JSONArray customers = customerDao.searchByKey(type, CUSTOMER_INN_KEY, searchData);
            for (int x = 0; x < customers.length(); x++)
            {
                JSONObject customer = customers.optJSONObject(x);
                cidsOfCustomer.addAll(getCidsOfCustomer(customer.optInt("id"), customerDao));
            }
        }
        // Both DAOs are closed by try-with-resources once all rows are built; each row's balance
        // is read inside this block.
        try (ContractDao contractDao = new ContractDao(con, serverContext.getUserId()); BalanceUtils balanceUtils = new BalanceUtils(con))
        {
            for (Integer cid : cidsOfCustomer)
            {
                Contract contract = contractDao.get(cid);
                // A null contract means the stored id did not resolve, and it is skipped rather
                // than failing the search.
                if (contract != null && checkContractOnFilters(contract, filters))
                {
                    result.add(convertJSONFromContract(contract, balanceUtils));
                }
            }
        }
        return result;
    }

    /**
     * Returns the ids of contracts linked to the customer as of now. A missing "id" in the
     * customer JSON becomes 0 through optInt, so ids of 0 or below give an empty set without a
     * query.
     */
    private Set<Integer> getCidsOfCustomer(int customerId, CustomerDao customerDao)
        throws Exception
    {
        if (customerId > 0)
        {
            return new HashSet<>(customerDao.getCustomerContracts(customerId, LocalDateTime.now()).stream()
                    .map(CustomerContract::getContractId).toList());
        }
        return Collections.emptySet();
    }

    /**
     * The closed-contracts flag in the filters is not checked here; only the sub-contract and
     * hidden flags exclude rows.
     */
    private boolean checkContractOnFilters(Contract contract, ContractSearchableFilters filters) {
        if (!filters.isShowSubContracts() && contract.isSub())
        {
            return false;
        }
        if (!filters.isShowHidden() && contract.isHidden())
        {
            return false;
        }
        return true;
    }

    private JSONObject convertJSONFromContract(Contract contract, BalanceUtils balanceUtils)
    {
        JSONObject object = new JSONObject();
        object.put("cid", contract.getId());
        object.put("contractTitle", contract.getTitle());
        object.put("status", contract.getStatus());
        // Status 0 gets no highlight; any positive status is marked red.
        object.put("color", (contract.getStatus() > 0) ? "red" : "");
        // The balance is taken for today's date.
        object.put("balance", balanceUtils.getBalance(LocalDate.now(), contract.getId()));
        return object;
    }

    @Override
    public JSONObject metadata()
    {
        JSONObject metadata = new JSONObject();
        JSONArray titles = new JSONArray();
        titles.put(getTitleContractId("ID договора"));
        titles.put(getTitleContractTitle("Название"));
        titles.put(getTitle(CONTRACT_STATUS, "Статус"));
        titles.put(getTitleContractBalance("Баланс"));
        metadata.put("titles", titles);
        return metadata;
    }

    @Override
    public String getTitle()
    {
        return "Поиск договоров по ИНН клиента";
    }

}
