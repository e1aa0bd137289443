/*
 * Declares the JAX-WS operations for tariff options and their activation modes, and for the
 * options connected to a contract: listing, availability, activation, deactivation, reactivation,
 * history and deletion. Each operation is declared to throw BGException. Most contract-side calls
 * take a contract id together with a date or a contract option id.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.model.IdTitle;

@WebService
public interface TariffOptionService
{
    TariffOption tariffOptionGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * The group id is a String here, and showNoUsed is passed through to the listing. The titles
     * variant returns only id and title pairs.
     */
    List<IdTitle> tariffOptionTitles( @WebParam(name = "groupId") String groupId, @WebParam(name = "showNoUsed") boolean showNoUsed )
        throws BGException;

    List<TariffOption> tariffOptionList( @WebParam(name = "groupId") String groupId, @WebParam(name = "showNoUsed") boolean showNoUsed )
        throws BGException;

    /**
     * ContractTariffOptionActivateManager calls this with null for currentContractOptionList, true
     * for onlyAvailable and false for both flags that follow, then looks for the option's id in
     * the result.
     */
    List<TariffOption> tariffOptionListAvailable( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date,
                                                  @WebParam(name = "currentContractOptionList") List<ContractTariffOption> currentContractOptionList,
                                                  @WebParam(name = "onlyAvailable") boolean onlyAvailable, @WebParam(name = "web") boolean web,
                                                  @WebParam(name = "showNoUsed") boolean showNoUsed )
        throws BGException;

    List<TariffOption> tariffOptionWebList( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date,
                                            @WebParam(name = "fullOptionList") List<TariffOption> fullOptionList )
        throws BGException;

    void tariffOptionUpdate( @WebParam(name = "option") TariffOption option )
        throws BGException;

    void tariffOptionDelete( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Modes of an option for a given date. The single-mode getter below takes both the option id
     * and the mode id.
     */
    List<TariffOptionActivateMode> tariffOptionActivateModeList( @WebParam(name = "optionId") int optionId, @WebParam(name = "date") Date date )
        throws BGException;

    TariffOptionActivateMode tariffOptionActivateModeGet( @WebParam(name = "optionId") int optionId, @WebParam(name = "modeId") int modeId )
        throws BGException;

    List<ContractTariffOption> contractTariffOptionList( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date )
        throws BGException;

    List<ContractTariffOption> contractTariffOptionListWeb( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date,
                                                            @WebParam(name = "list") List<ContractTariffOption> list )
        throws BGException;

    /**
     * Both activation calls take the same request bean. Only the second returns an int.
     */
    void contractTariffOptionActivate( @WebParam(name = "contractTariffOptionData") ContractTariffOptionData contractTariffOptionData )
        throws BGException;

    int contractTariffOptionActivateWhithSum( @WebParam(name = "contractTariffOptionData") ContractTariffOptionData contractTariffOptionData )
        throws BGException;

    /**
     * Deactivate and reactivate take the contract id together with the contract option id. The
     * manager's methods of the same names reject an option whose contract id differs from the one
     * given.
     */
    void contractTariffOptionDeactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractOptionId") int contractOptionId )
        throws BGException;

    void contractTariffOptionReactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractOptionId") int contractOptionId )
        throws BGException;

    List<ContractTariffOption> contractTariffOptionHistory( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date,
                                                            @WebParam(name = "web") boolean web )
        throws BGException;

    /**
     * The manager's deleteOption enforces the mode's delete rules only when customer is true.
     */
    void contractTariffOptionDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id,
                                     @WebParam(name = "customer") boolean customer )
        throws BGException;

    /**
     * Returns the option configuration as a single String.
     */
    String configOption()
        throws BGException;
}
