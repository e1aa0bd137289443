/*
 * Event carrying a request for the tariff options available to a contract on a given date. The
 * contract, its tariff ids, its current option list and the onlyAvailable and customer flags are
 * fixed at construction. The option list is the only field with a setter, so handling code can
 * replace it, and the list left in the event after handling is the result. Collections are kept as
 * the references passed in and are not copied.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;

public class TariffOptionListAvailableEvent extends LocalEvent {
    private final Date date;
    private final Contract contract;
    private final Set<Integer> tariffIds;
    private final List<ContractTariffOption> currentContractOptionList;
    private final boolean onlyAvailable;
    private final boolean customer;
    /**
     * Starts as the list passed to the constructor, which may be null if the caller passed null,
     * and setTariffOptionList replaces it.
     */
    private List<TariffOption> tariffOptionList;

    public TariffOptionListAvailableEvent(int contractId, int userId, Date date, Contract contract, Set<Integer> tariffIds,
                                          List<ContractTariffOption> currentContractOptionList, boolean onlyAvailable,
                                          boolean customer, List<TariffOption> tariffOptionList) {
        super(0, contractId, userId);
        this.date = date;
        this.contract = contract;
        this.tariffIds = tariffIds;
        this.currentContractOptionList = currentContractOptionList;
        this.onlyAvailable = onlyAvailable;
        this.customer = customer;
        this.tariffOptionList = tariffOptionList;
    }

    /**
     * Kept for callers that don't pass customer. It behaves like the main constructor called with
     * customer set to false.
     */
    @Deprecated
    public TariffOptionListAvailableEvent(int contractId, int userId, Date date, Contract contract, Set<Integer> tariffIds,
                                          List<ContractTariffOption> currentContractOptionList, boolean onlyAvailable,
                                          List<TariffOption> tariffOptionList) {
        super(0, contractId, userId);
        this.date = date;
        this.contract = contract;
        this.tariffIds = tariffIds;
        this.currentContractOptionList = currentContractOptionList;
        this.onlyAvailable = onlyAvailable;
        this.customer = false;
        this.tariffOptionList = tariffOptionList;
    }

    public Date getDate() {
        return date;
    }

    public Contract getContract() {
        return contract;
    }

    public Set<Integer> getTariffIds() {
        return tariffIds;
    }

    public List<ContractTariffOption> getCurrentContractOptionList() {
        return currentContractOptionList;
    }

    public boolean isOnlyAvailable() {
        return onlyAvailable;
    }

    public List<TariffOption> getTariffOptionList() {
        return tariffOptionList;
    }

    public void setTariffOptionList(List<TariffOption> tariffOptionList) {
        this.tariffOptionList = tariffOptionList;
    }

    public boolean isCustomer() {
        return customer;
    }
}
