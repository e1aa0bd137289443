/*
 * Event carrying the data of a pending tariff option activation for a contract. The contract, the
 * tariff option and the chosen activation mode are fixed at construction. The charge, the contract
 * option record, the activate flag and a message all have setters, so code handling the event can
 * replace or change them. Whatever was set last is what a reader of the event sees afterwards.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

public class TariffOptionBeforeActivateEvent extends LocalEvent {
    private final Contract contract;
    private final TariffOption tariffOption;
    private final TariffOptionActivateMode activateMode;
    private Charge charge;
    private ContractTariffOption contractTariffOption;
    /**
     * Starts as the value passed to the constructor, and any handler may change it through
     * setActivate.
     */
    private boolean activate;
    /**
     * The constructor does not set it, so it stays null until a handler calls setMessage.
     */
    private String message;

    public TariffOptionBeforeActivateEvent(int contractId, int userId, Contract contract, TariffOption tariffOption, TariffOptionActivateMode activateMode, Charge charge, ContractTariffOption contractOption, boolean activate) {
        super(0, contractId, userId);
        this.contract = contract;
        this.tariffOption = tariffOption;
        this.activateMode = activateMode;
        this.charge = charge;
        contractTariffOption = contractOption;
        this.activate = activate;
    }

    public TariffOption getTariffOption() {
        return tariffOption;
    }

    public TariffOptionActivateMode getActivateMode() {
        return activateMode;
    }

    public boolean isActivate() {
        return activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Charge getCharge() {
        return charge;
    }

    public void setCharge(Charge charge) {
        this.charge = charge;
    }

    public ContractTariffOption getContractTariffOption() {
        return contractTariffOption;
    }

    public void setContractTariffOption(ContractTariffOption contractOption) {
        this.contractTariffOption = contractOption;
    }

    public Contract getContract() {
        return contract;
    }
}
