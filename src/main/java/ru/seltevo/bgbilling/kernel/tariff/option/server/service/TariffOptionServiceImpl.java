/*
 * Implements the tariff option web service: it reads and edits option definitions and their
 * activate modes, lists the options a contract may take, and starts activation, deactivation and
 * deletion of a contract's options. Data access objects are built lazily from the service
 * connection by the private getters and kept in fields, so every call on one instance shares them.
 * The main path is tariffOptionListAvailable. It gathers the contract's tariffs and labels and
 * marks matching options as enabled. An event then lets listeners reshape the list before it is
 * filtered and given its activate modes. Most public methods wrap their work in tryReturn or
 * tryCall.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.service;

import jakarta.jws.WebService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionActivateManager;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionActivateModeDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionListAvailableEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Each private getter builds its DAO or manager on first use and caches it, so the connection
 * returned by getConnection() at that moment stays in use for this instance.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService")
public class TariffOptionServiceImpl
    extends AbstractService
    implements TariffOptionService
{
    /**
     * Cached collaborators are null until their getter runs; code must always reach them through
     * the getters, never read the fields directly.
     */
    private TariffOptionDao tariffOptionDao;
    private ContractLabelDao contractLabelManager;
    private PersonalTariffManager personalTariffManager;
    private ContractTariffOptionDao contractTariffOptionDao;
    private TariffOptionActivateModeDao tariffOptionActivateModeDao;
    private ContractTariffOptionActivateManager contractTariffOptionActivateManager;

    @Override
    public TariffOption tariffOptionGet( int id )
        throws BGException
    {
        // Loads the option, then attaches its activate modes; passing null as the date asks the
        // mode DAO for modes without a date restriction.
        return tryReturn(()->getTariffOptionDao()
                                .get( id )
                                .setActivateModeList( getTariffOptionActivateModeDao()
                                                            .getOptionActivateModeList( id, null ) ));
    }

    @Override
    public List<IdTitle> tariffOptionTitles( String groupId, boolean showNoUsed )
        throws BGException
    {
        // Gives the same listing as tariffOptionList, reduced to id and title pairs.
        return tryReturn(()->getTariffOptionDao()
                                .list( groupId, showNoUsed )
                                .stream()
                                .map( IdTitle::toIdTitle )
                                .toList());
    }

    @Override
    public List<TariffOption> tariffOptionList( String groupId, boolean showNoUsed )
        throws BGException
    {
        return tryReturn(()-> getTariffOptionDao().list( groupId, showNoUsed ) );
    }

    @Override
    public List<TariffOption> tariffOptionListAvailable( int contractId, Date date, List<ContractTariffOption> currentContractOptionList, boolean onlyAvailable, boolean web, boolean showNoUsed )
        throws BGException
    {
        // Validates the arguments, picks the options linked to the contract's tariffs and labels,
        // lets event listeners adjust the result, then filters it and attaches activate modes
        // valid on the date.
        return tryReturn(()->{
            Date onDate = date;
            List<ContractTariffOption> localCurrentContractOptionList = currentContractOptionList;

            // A non-positive contract id is rejected before any database work.
            if( contractId <= 0 )
                throw new BGIllegalArgumentException();

            // With no date given, the current moment is used for every lookup below.
            if( onDate == null )
                onDate = new Date();

            // When tariffOption.dontCheckOnActivateAlreadyActivated is true, or it is unset and
            // allow.parallel.option.activate is true, active options are ignored (empty list).
            // Otherwise a caller-supplied list is used, or the contract's options on the date are
            // loaded.
            List<TariffOption> fullOptionList;

            // уже подключённые опции договора
            if( getSetup().getBoolean( "tariffOption.dontCheckOnActivateAlreadyActivated", getSetup().getBoolean( "allow.parallel.option.activate", false ) ) )
                localCurrentContractOptionList = new ArrayList<>();
            else if( localCurrentContractOptionList == null )
                localCurrentContractOptionList = getContractTariffOptionDao().list( contractId, onDate );

            // Loads every option defined on the date; the loop below marks entries of this list in
            // place.
            fullOptionList = getTariffOptionDao().list( onDate );

            // The set holds bare TariffOption objects carrying only an option id, so removeAll
            // matches them against full options through TariffOption's equals and hashCode.
            Set<TariffOption> currentOptionSet = new HashSet<>();
            for( ContractTariffOption cto : localCurrentContractOptionList )
                currentOptionSet.add( new TariffOption().setId( cto.getOptionId() ) );

            // исключить подключённые услуги
            if( onlyAvailable )
                fullOptionList.removeAll( currentOptionSet );

            // Holds the contract's tariff plans on the date plus those of the personal tariff
            // parent tree; an option must share at least one id with this set.
            Set<Integer> tariffIds = new HashSet<>();

            // Built per call rather than cached in a field like the other DAOs.
            ContractTariffDao contractTariffDao = new ContractTariffDao(getConnection());
            LocalDate localDate = TimeUtils.convertDateToLocalDate( onDate );
            for( ContractTariff contractTariff: contractTariffDao.list( contractId, localDate ) )
                tariffIds.add( contractTariff.getTariffPlanId() );

            tariffIds.addAll( getPersonalTariffManager().getParentTreeTariffIds( contractId, onDate ) );

            // Label ids on the contract, used both for the label restriction and for the web
            // hiding rules.
            List<Integer> labelsOnContract = getContractLabelManager().getContractLabelIds( contractId );

            // Only options that pass every check get setEnable(true); skipped ones keep whatever
            // enable flag the DAO gave them. Example: an option bound to tariffs {5, 7} on a
            // contract with tariffs {7} has an intersection of size 1 and moves on to the label
            // checks.
            for( TariffOption option: fullOptionList )
            {
                // исключить неиспользуемые услуги и услуги, не привязанные к тарифам договора
                if( option.isNoUsed() || 0 ==  CollectionUtils.intersection( option.getTariffIdSet(), tariffIds ).size() )
                    continue;

                // услуга доступна только для договоров с определёнными метками
                if( Utils.notEmptyCollection( labelsOnContract ) && Utils.notEmptyCollection( option.getContractLabels() ) )
                {
                    // True when some option label also sits on the contract and that label id is
                    // positive. Example: option labels [3, 9] and contract labels [9] give 9 > 0,
                    // so the option is allowed. The check is skipped entirely when either label
                    // list is empty.
                    boolean allowOptionForContract = option
                            .getContractLabels()
                            .stream()
                            .filter( labelId -> labelsOnContract.stream().anyMatch( labelId::equals ) )
                            .findAny()
                            .orElse(-1) > 0;

                    if( !allowOptionForContract )
                        continue;
                }

                // дополнительно для web
                if( web )
                {
                   // Web callers also apply the hide flag and the label-based hiding rules, in the
                   // same way as tariffOptionWebList.
                   if( option.isHideForWeb() )
                       continue;

                   // Mode 0 hides the option when any hide label is on the contract; any other
                   // mode hides it only when all hide labels are present and the list is
                   // non-empty. Example: hide labels [2, 4] with contract labels [2] hide the
                   // option in mode 0 but keep it otherwise.
                   if( option.getHideForContractGroupsMode() == 0 )    // ANY
                   {
                       boolean hideThisLabel = option
                               .getHideForContractLabels()
                               .stream()
                               .filter( labelId -> labelsOnContract.stream().anyMatch( labelId::equals ) )
                               .findAny()
                               .orElse(-1) > 0;

                       if( hideThisLabel )
                           continue;
                   }
                   else // ALL
                       if( Utils.notEmptyCollection( option.getHideForContractLabels() ) && labelsOnContract.containsAll( option.getHideForContractLabels() ) )
                           continue;
                }

                option.setEnable( true );
            }

            // The contract, the tariff ids, the current options and the flags go into the event so
            // that listeners see the same inputs used above.
            Contract contract = getContract( contractId );

            // A synchronous request: listeners may change enable flags or replace the list, and
            // the returned event's list is what gets filtered next.
            TariffOptionListAvailableEvent availableListEvent = EventProcessor.getInstance().request(
                    new TariffOptionListAvailableEvent( contractId, userId, onDate, contract, tariffIds, localCurrentContractOptionList, onlyAvailable, web, fullOptionList ) );

            fullOptionList = availableListEvent.getTariffOptionList();

            List<TariffOption> result;
            // With onlyAvailable, only enabled options survive. Otherwise unused options are
            // dropped unless showNoUsed is set, and the filtered result from toList() cannot be
            // modified.
            if( onlyAvailable )
            {
                result = new ArrayList<>();

                // отбросить не доступные в конечном списке услуги
                for( TariffOption option : fullOptionList )
                    if( option.isEnable() )
                        result.add( option );
            }
            else
                result = showNoUsed ? fullOptionList : fullOptionList.stream().filter( a -> !a.isNoUsed() ).toList();

            // Activate modes are loaded for the same date used for selection, one DAO call per
            // returned option.
            for( TariffOption o: result )
                o.setActivateModeList( getTariffOptionActivateModeDao().getOptionActivateModeList( o.getId(), onDate ) );

            return result;
        });
    }

    @Override
    public List<TariffOption> tariffOptionWebList( final int contractId, final Date date, List<TariffOption> fullOptionList )
        throws BGException
    {
        // Applies only the web visibility rules (hide flag and hide labels); tariff binding and
        // enable flags are not checked here. A null list is replaced by all options defined on the
        // date.
        return tryReturn(()->{
            List<TariffOption> localFullOptionList = fullOptionList;

            if( localFullOptionList == null )
                localFullOptionList = getTariffOptionDao().list( date );

            List<Integer> labelsOnContract = getContractLabelManager().getContractLabelIds( contractId );

            List<TariffOption> result = new ArrayList<>();

            for( TariffOption option: localFullOptionList )
            {
                // услуга скрыта для web (личного кабинета)
                if( option.isHideForWeb() )
                    continue;

                // видимость для контрактов с групами
                if( option.getHideForContractGroupsMode() == 0 ) // ANY
                {
                    // Same ANY rule as in tariffOptionListAvailable: one shared positive label id
                    // is enough to hide the option.
                    boolean hideThisOption = option
                            .getHideForContractLabels()
                            .stream()
                            .filter( labelId -> labelsOnContract.stream().anyMatch( labelId::equals ) )
                            .findAny()
                            .orElse(-1) > 0;

                    // добавлять если не должна скрываться
                    if( hideThisOption )
                        continue;
                }
                else // ALL
                    if( Utils.notEmptyCollection( option.getHideForContractLabels() ) && labelsOnContract.containsAll( option.getHideForContractLabels() ) )
                        continue;

                result.add( option );
            }

            return result;
        });
    }

    @Override
    public void tariffOptionUpdate( TariffOption option )
        throws BGException
    {
        // Saves the option first, then replaces its whole activate mode list with the one carried
        // by the option.
        tryCall(()->{
            getTariffOptionDao().update( option );
            getTariffOptionActivateModeDao().updateTariffOptionActivateModeList( option.getId(), option.getActivateModeList() );
        });
    }

    @Override
    public void tariffOptionDelete( int id )
        throws BGException
    {
        // After deleting the option, writing an empty mode list removes all of its activate modes.
        tryCall(()->{
            List<TariffOptionActivateMode> modeList = Collections.emptyList();
            getTariffOptionDao().delete( id );
            getTariffOptionActivateModeDao().updateTariffOptionActivateModeList( id, modeList );
        });
    }

    // Activate Options
    @Override
    public List<TariffOptionActivateMode> tariffOptionActivateModeList( int optionId, Date date)
        throws BGException
    {
        // Unlike most methods here, this one runs outside tryReturn, so DAO exceptions pass
        // through unwrapped.
        if( optionId <= 0 )
            throw new BGIllegalArgumentException();

        return getTariffOptionActivateModeDao().getOptionActivateModeList( optionId, date );
    }

    @Override
    public TariffOptionActivateMode tariffOptionActivateModeGet(int optionId, int modeId )
        throws BGException
    {
        // Reuses tariffOptionGet, so modes are looked up without a date. Returns null when no mode
        // has the given id.
        TariffOption tariffOption = tariffOptionGet( optionId );
        List<TariffOptionActivateMode> list = tariffOption.getActivateModeList();
        TariffOptionActivateMode mode = null;
        for( TariffOptionActivateMode activateMode: list )
        {
            if( activateMode.getId() == modeId )
            {
                mode = activateMode;
                break;
            }
        }

        return mode;
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionList( int contractId, Date date )
            throws BGException
    {
        return tryReturn(()-> getContractTariffOptionDao().list( contractId, date ) );
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionListWeb( final int contractId, final Date date, List<ContractTariffOption> list )
            throws BGException
    {
        // An empty list is treated like null, so the contract's options on the date are reloaded.
        if( list == null || list.size() == 0 )
            list = contractTariffOptionList( contractId, date );

        // Keeps only contract options whose option id passes the web visibility rules. Example:
        // visible ids {1, 3} keep contract options for options 1 and 3 and drop one for option 2.
        List<TariffOption> visibleOptions = tariffOptionWebList( contractId, date, null );
        Set<Integer> visibleOptionIds = new HashSet<>();
        for( TariffOption option : visibleOptions )
            visibleOptionIds.add( option.getId() );
        List<ContractTariffOption> result = new ArrayList<>();
        for( ContractTariffOption option : list )
            if( visibleOptionIds.contains( option.getOptionId() ) )
                result.add( option );
        return result;
    }

    @Override
    public void contractTariffOptionActivate( ContractTariffOptionData contractTariffOptionData )
            throws BGException
    {
        // Uses the same manager call as contractTariffOptionActivateWhithSum but discards the
        // returned int.
        tryCall(()->getContractTariffOptionActivateManager().activateOptionWhithSumAndPeriod( this, userId, contractTariffOptionData ));
    }

    @Override
    public int contractTariffOptionActivateWhithSum( ContractTariffOptionData contractTariffOptionData )
        throws BGException
    {
        return tryReturn(()-> getContractTariffOptionActivateManager().activateOptionWhithSumAndPeriod( this, userId, contractTariffOptionData ));
    }

    @Override
    public void contractTariffOptionDeactivate(int contractId, int contractOptionId )
            throws BGException
    {
        // The manager receives the calling user's id, taken from the service context, along with
        // the contract and contract option ids.
        tryCall(()->getContractTariffOptionActivateManager().deactivateOption( userId, contractId, contractOptionId ));
    }

    @Override
    public void contractTariffOptionReactivate(int contractId, int contractOptionId )
            throws BGException
    {
        tryCall(()->getContractTariffOptionActivateManager().reactivateOption( userId, contractId, contractOptionId ));
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionHistory(int contractId, Date date, boolean web )
            throws BGException
    {
       return tryReturn(()->{
            // Loads the contract's option records for the date with both extra DAO flags set; web
            // callers then get only the records whose options are visible on the web.
            List<ContractTariffOption> result = getContractTariffOptionDao().list(contractId, date, true, true);

            if( web )
                result = contractTariffOptionListWeb( contractId, date, result );

            return result;
       });
    }

    @Override
    public void contractTariffOptionDelete(int contractId, int id, boolean customer )
            throws BGException
    {
        // The customer flag is passed unchanged to the manager's deleteOption.
        tryCall(()->getContractTariffOptionActivateManager().deleteOption( userId, contractId, id, customer ));
    }

    @Override
    public String configOption()
            throws BGException
    {
        // Returns a JSON array holding one name/value object. Its flag defaults to false here,
        // without the fallback to allow.parallel.option.activate used in
        // tariffOptionListAvailable.
        JSONArray array = new JSONArray();
        ParameterMap moduleSetup = getSetup();
        JSONObject jsonObject = new JSONObject()
                .put( "name", "tariffOption.dontCheckOnActivateAlreadyActivated" )
                .put( "value", moduleSetup.getBoolean("tariffOption.dontCheckOnActivateAlreadyActivated", false));
        array.put(jsonObject);
        return array.toString();
    }

    private TariffOptionDao getTariffOptionDao()
    {
        // Optional.orElseGet runs the constructor only while the field is null, and the assignment
        // inside the lambda caches it for later calls.
        return Optional.ofNullable( tariffOptionDao )
                        .orElseGet( () -> tariffOptionDao = new TariffOptionDao( getConnection() ) );
    }

    private ContractLabelDao getContractLabelManager()
    {
        return Optional.ofNullable( contractLabelManager )
                        .orElseGet( () -> contractLabelManager = new ContractLabelDao( getConnection() ) );
    }

    private PersonalTariffManager getPersonalTariffManager()
    {
        return Optional.ofNullable( personalTariffManager )
                        .orElseGet( () -> personalTariffManager = new PersonalTariffManager( getConnection() ) );
    }

    private ContractTariffOptionDao getContractTariffOptionDao()
    {
        return Optional.ofNullable( contractTariffOptionDao )
                        .orElseGet( () -> contractTariffOptionDao = new ContractTariffOptionDao( getConnection() ) );
    }

    private TariffOptionActivateModeDao getTariffOptionActivateModeDao()
    {
        return Optional.ofNullable( tariffOptionActivateModeDao )
                        .orElseGet( () -> tariffOptionActivateModeDao = new TariffOptionActivateModeDao( getConnection() ) );
    }

    private ContractTariffOptionActivateManager getContractTariffOptionActivateManager()
    {
        return Optional.ofNullable( contractTariffOptionActivateManager )
                        .orElseGet( () -> contractTariffOptionActivateManager = new ContractTariffOptionActivateManager( getConnection() ) );
    }
}
