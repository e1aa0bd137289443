/*
 * Web service for a contract's tariff setup. It covers linked tariff plans with their variables
 * and counters, the tariff group, the plan choices for linking, master data and filters from one
 * ContractTariffMasterDataParam, and personal tariffs. Linked plans are addressed by
 * contractTariffId; the group and personal-tariff lists are addressed by contractId. In
 * contractTariffListByParam, moduleId and tariffGroupId are Integer objects, so they may arrive as
 * null, unlike the int ids elsewhere.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.model.IdTitle;

/**
 * Тарифы договора: тарифные планы, группа тарифов, персональные тарифы, переменные и счётчики.
 */
@WebService
public interface ContractTariffService
{
    /**
     * Тарифные планы договора; entityModuleId &gt;= 0 - привязанные к сущности модуля, иначе общие.
     */
    List<ContractTariff> contractTariffList( @WebParam(name = "contractId") int contractId, @WebParam(name = "hiddenClosed") boolean hiddenClosed,
                                             @WebParam(name = "entityModuleId") int entityModuleId, @WebParam(name = "entityId") int entityId )
        throws BGException;

    /**
     * Сохраняет тариф договора, возвращает его код.
     */
    int contractTariffUpdate( @WebParam(name = "contractTariff") ContractTariff contractTariff )
        throws BGException;

    /**
     * Delete, variables and counters address a linked plan by contractTariffId, the code that
     * contractTariffUpdate returns.
     */
    void contractTariffDelete( @WebParam(name = "contractTariffId") int contractTariffId )
        throws BGException;

    /**
     * Variables are listed per linked plan, but saved one at a time through
     * contractTariffVarUpdate.
     */
    List<ContractTariffVar> contractTariffVars( @WebParam(name = "contractTariffId") int contractTariffId )
        throws BGException;

    /**
     * A variable is saved as a whole ContractTariffVar; no separate contractTariffId is passed.
     */
    void contractTariffVarUpdate( @WebParam(name = "contractTariffVar") ContractTariffVar contractTariffVar )
        throws BGException;

    /**
     * Counters can only be read here; this service has no operation that updates them.
     */
    List<ContractTariffCounter> contractTariffCounters( @WebParam(name = "contractTariffId") int contractTariffId )
        throws BGException;

    /**
     * The group is read as a ContractTariffGroup bean but set by a bare tariffGroupId through
     * contractTariffGroupSet.
     */
    ContractTariffGroup contractTariffGroupGet( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Группы тарифов, доступные договору (его домена и общие).
     */
    List<TariffGroup> contractTariffGroupList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * The tariffGroupId is one of the TariffGroup entries that contractTariffGroupList offers for
     * this contract.
     */
    void contractTariffGroupSet( @WebParam(name = "contractId") int contractId, @WebParam(name = "tariffGroupId") int tariffGroupId )
        throws BGException;

    /**
     * Модули, используемые тарифными планами договора.
     */
    List<IdTitle> contractTariffModuleList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Тарифные планы для выбора: moduleId &gt; 0 - использующие модуль; showUsed - только
     * используемые; useFilter - по меткам и лицу договора; tariffGroupId &gt; 0 - из группы тарифов.
     */
    List<IdTitle> contractTariffListByParam( @WebParam(name = "contractId") int contractId, @WebParam(name = "tariffPlanId") int tariffPlanId,
                                             @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "showUsed") boolean showUsed,
                                             @WebParam(name = "useFilter") boolean useFilter, @WebParam(name = "tariffGroupId") Integer tariffGroupId )
        throws BGException;

    /**
     * Master data and master filters take the same ContractTariffMasterDataParam, so a client can
     * build it once for both calls.
     */
    ContractTariffMasterData contractTariffMasterDataGet( @WebParam(name = "param") ContractTariffMasterDataParam param )
        throws BGException;

    /**
     * Filters come back as KeyValue pairs rather than typed beans.
     */
    List<KeyValue> contractTariffMasterFilters( @WebParam(name = "param") ContractTariffMasterDataParam param )
        throws BGException;

    /**
     * Personal tariffs are listed by contract, but fetched by their own id alone.
     */
    List<PersonalTariff> personalTariffList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Needs only the personal tariff id, without the contract id.
     */
    PersonalTariff personalTariffGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Update and delete take contractId together with the tariff or its id.
     */
    void personalTariffUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "personalTariff") PersonalTariff personalTariff )
        throws BGException;

    void personalTariffDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
        throws BGException;
}
