/*
 * An event carrying the context for listing product offerings for a contract: the module, the
 * date, the contract, the tariffs and the contract's active products. Every input is final. Only
 * the offering list can be replaced, through its setter, so handlers can return the result through
 * the event.
 */
package ru.seltevo.oss.systems.order.product.common.event;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;

/**
 * Событие получения cписка возможных предложений услуг для листинга.
 */
public class ProductOfferingListEvent extends LocalEvent
{
    /**
     * Holds the module the listing is for, because the superclass is given 0 as its module.
     */
    private final int subjectModuleId;
    private final Date dateTime;
    private final Contract contract;
    private final int accountId;
    private final Set<Integer> tariffIds;
    private final List<Product> activeProductList;
    private final boolean availableOnly;
    /**
     * This is the only mutable field. It holds the result list, which starts as whatever the
     * constructor received.
     */
    private List<ProductOffering> productOfferingList;

    public ProductOfferingListEvent(int moduleId, int contractId, int accountId, int userId,
                                    Date dateTime, Contract contract, Set<Integer> tariffIds,
                                    List<Product> currentContractOptionList, boolean onlyAvailable,
                                    List<ProductOffering> productOfferingList)
    {
        // The superclass gets module 0, the contract and the user. The module and accountId are
        // kept only in this class's fields.
        super(0, contractId, userId);
        this.subjectModuleId = moduleId;
        this.accountId = accountId;
        this.dateTime = dateTime;
        this.contract = contract;
        this.tariffIds = tariffIds;
        // The current contract option list is stored as the active product list.
        this.activeProductList = currentContractOptionList;
        this.availableOnly = onlyAvailable;
        this.productOfferingList = productOfferingList;
    }

    public int getSubjectModuleId()
    {
        return subjectModuleId;
    }

    public Date getDateTime()
    {
        return dateTime;
    }

    public Contract getContract()
    {
        return contract;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public Set<Integer> getTariffIds()
    {
        return tariffIds;
    }

    public List<Product> getActiveProductList()
    {
        return activeProductList;
    }

    public boolean isAvailableOnly()
    {
        return availableOnly;
    }

    public List<ProductOffering> getProductOfferingList()
    {
        return productOfferingList;
    }

    public void setProductOfferingList(List<ProductOffering> productOfferingList)
    {
        // Replaces the list reference; the previous list is not merged into the new one.
        this.productOfferingList = productOfferingList;
    }
}
