/*
 * Serves contract tariff operations: plan assignments with their variables and counters, the
 * contract's tariff group, the contents of the tariff editing dialog, and personal tariffs. Each
 * service method runs its work through the inherited tryCall or tryReturn, with DAOs built on
 * getConnection, and most changing methods queue an event with publishAfterCommit. Plan choice for
 * both contractTariffListByParam and the dialog goes through listPlans, which filters plans by
 * usage, module and the plans active in a tariff group, but always keeps the currently chosen
 * plan. The inner MasterDataHandler prepares the dialog for the new, edit, copy and change modes,
 * and reuses listPlans and the contract's current group from the outer class.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffMasterDataHandler;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.dao.TariffPlanDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Тарифы договора. Счётчики тарифа хранятся в contract_tariff_counter (contract_tariff_id,
 * module_id, node_key, title, counter_type, entity_id, value, redefined).
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService")
public class ContractTariffServiceImpl
    extends AbstractService
    implements ContractTariffService
{
    @Override
    public List<ContractTariff> contractTariffList( int contractId, boolean hiddenClosed, int entityModuleId, int entityId )
        throws BGException
    {
        // A module id of 0 or below is passed to the DAO as -1; entityId is passed unchanged.
        return tryReturn( () -> new ContractTariffDao( getConnection() ).list( contractId, hiddenClosed, entityModuleId > 0 ? entityModuleId : -1, entityId ) );
    }

    @Override
    public int contractTariffUpdate( ContractTariff contractTariff )
        throws BGException
    {
        // Contract and plan ids must be positive. The returned id is read from the object after
        // the DAO update, so it is whatever id update leaves on it.
        if( contractTariff == null || contractTariff.getContractId() <= 0 || contractTariff.getTariffPlanId() <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn( () -> {
            new ContractTariffDao( getConnection() ).update( contractTariff );
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractTariff.getContractId() ) );
            return contractTariff.getId();
        } );
    }

    @Override
    public void contractTariffDelete( int contractTariffId )
        throws BGException
    {
        tryCall( () -> {
            ContractTariffDao dao = new ContractTariffDao( getConnection() );
            // The tariff is loaded first because the delete event needs its contract id, which
            // only the stored row holds; an unknown id is rejected as an illegal argument.
            ContractTariff contractTariff = dao.get( contractTariffId );
            if( contractTariff == null )
            {
                throw new BGIllegalArgumentException();
            }
            dao.delete( contractTariffId );
            context.publishAfterCommit( new ContractTariffDeleteEvent( userId, contractTariff.getContractId(), contractTariffId ) );
        } );
    }

    @Override
    public List<ContractTariffVar> contractTariffVars( int contractTariffId )
        throws BGException
    {
        return tryReturn( () -> new ContractTariffDao( getConnection() ).getContractTariffVars( contractTariffId ) );
    }

    @Override
    public void contractTariffVarUpdate( ContractTariffVar contractTariffVar )
        throws BGException
    {
        // No event is queued for variable changes, unlike tariff and group updates.
        tryCall( () -> new ContractTariffDao( getConnection() ).updateContractTariffVar( contractTariffVar ) );
    }

    @Override
    public List<ContractTariffCounter> contractTariffCounters( int contractTariffId )
        throws BGException
    {
        return tryReturn( () -> {
            List<ContractTariffCounter> result = new ArrayList<>();
            // Rows come sorted by module, then by node key, and every column is read by name.
            String query = "SELECT * FROM contract_tariff_counter WHERE contract_tariff_id=? ORDER BY module_id, node_key";
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                ps.setInt( 1, contractTariffId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        result.add( new ContractTariffCounter()
                            .setModuleId( rs.getInt( "module_id" ) )
                            .setTariffNodeKey( rs.getString( "node_key" ) )
                            .setTitle( rs.getString( "title" ) )
                            .setCounterType( ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType.valueOf( rs.getString( "counter_type" ) ) )
                            .setEntityId( rs.getInt( "entity_id" ) )
                            .setValue( rs.getString( "value" ) )
                            .setRedefined( rs.getBoolean( "redefined" ) ) );
                    }
                }
            }
            return result;
        } );
    }

    private ContractTariffGroup currentGroup( Connection con, int contractId )
        throws Exception
    {
        // Takes the first group the DAO lists for the contract at the current moment. When there
        // is none it returns null, which callers check before use.
        List<ContractTariffGroup> list = new ContractTariffGroupDao( con ).list( contractId, new Date() );
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public ContractTariffGroup contractTariffGroupGet( int contractId )
        throws BGException
    {
        return tryReturn( () -> currentGroup( getConnection(), contractId ) );
    }

    @Override
    public List<TariffGroup> contractTariffGroupList( int contractId )
        throws BGException
    {
        return tryReturn( () -> {
            Contract contract = getContract( contractId );
            // If the contract is not found, the groups for domain 0 are listed.
            return new TariffGroupDao( getConnection() ).getTariffGroupList( contract != null ? contract.getDomainId() : 0 );
        } );
    }

    @Override
    public void contractTariffGroupSet( int contractId, int tariffGroupId )
        throws BGException
    {
        tryCall( () -> {
            // Writes a group record built only from the contract and group ids; its other fields
            // keep their defaults.
            new ContractTariffGroupDao( getConnection() ).update( new ContractTariffGroup().setContractId( contractId ).setTariffGroupId( tariffGroupId ) );
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        } );
    }

    @Override
    public List<IdTitle> contractTariffModuleList( int contractId )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();
            TariffPlanDao planDao = new TariffPlanDao( con );
            // Plan ids go into a set, so a plan assigned several times is checked only once.
            Set<Integer> planIds = new HashSet<>();
            for( ContractTariff contractTariff : new ContractTariffDao( con ).list( contractId ) )
            {
                planIds.add( contractTariff.getTariffPlanId() );
            }
            List<IdTitle> result = new ArrayList<>();
            // A module is listed once if any of the contract's plans uses it, and the break stops
            // at the first such plan. Example: plans 4 and 9, with module 2 used only by plan 9,
            // adds module 2 when plan 9 is checked; results keep the module list's order.
            for( IdTitle module : planDao.getModuleList() )
            {
                for( int planId : planIds )
                {
                    if( planDao.usesModule( planId, module.getId() ) )
                    {
                        result.add( module );
                        break;
                    }
                }
            }
            return result;
        } );
    }

    @Override
    public List<IdTitle> contractTariffListByParam( int contractId, int tariffPlanId, Integer moduleId, boolean showUsed, boolean useFilter,
                                                    Integer tariffGroupId )
        throws BGException
    {
        return tryReturn( () -> listPlans( getConnection(), contractId, tariffPlanId, moduleId, showUsed, useFilter, tariffGroupId ) );
    }

    private List<IdTitle> listPlans( Connection con, int contractId, int tariffPlanId, Integer moduleId, boolean showUsed, boolean useFilter,
                                     Integer tariffGroupId )
        throws Exception
    {
        TariffPlanDao planDao = new TariffPlanDao( con );
        List<TariffPlan> plans;
        // With the filter on, the DAO picks plans using the contract's labels, person type and
        // title; without a contract, person type -1 and a null title are passed. With the filter
        // off, every plan is listed.
        if( useFilter )
        {
            Contract contract = getContract( contractId );
            List<Integer> labels = new ContractLabelDao( con ).getContractLabelIds( contractId );
            plans = planDao.getTariffPlanList( tariffPlanId, labels, contract != null ? contract.getPersonType() : -1, contract != null ? contract.getTitle() : null );
        }
        else
        {
            plans = planDao.list();
        }

        // Null means no group filter, while any set, even an empty one, filters. A group that is
        // missing or has no plan list leaves the set empty, so only the selected plan survives.
        Set<Integer> groupPlans = null;
        if( tariffGroupId != null && tariffGroupId > 0 )
        {
            groupPlans = new HashSet<>();
            TariffGroup group = new TariffGroupDao( con ).getTariffGroupById( tariffGroupId );
            if( group != null && group.getPlanList() != null )
            {
                Date now = new Date();
                for( TariffGroupTariff item : group.getPlanList() )
                {
                    // Only group entries whose date range contains the current moment are counted.
                    if( TimeUtils.dateInRange( now, item.getDate1(), item.getDate2() ) )
                    {
                        groupPlans.add( item.getId() );
                    }
                }
            }
        }

        List<IdTitle> result = new ArrayList<>();
        for( TariffPlan plan : plans )
        {
            // The chosen plan skips every filter, so an edited tariff always shows its own plan.
            // Example: with plan 12 chosen, showUsed true and plan 12 unused, plan 12 is still
            // listed, while plan 13 in the same state is skipped.
            boolean selected = plan.getId() == tariffPlanId;
            if( !selected )
            {
                if( showUsed && !plan.isUsed() )
                {
                    continue;
                }
                // usesModule is queried for each plan only when a positive module id is given.
                if( moduleId != null && moduleId > 0 && !planDao.usesModule( plan.getId(), moduleId ) )
                {
                    continue;
                }
                if( groupPlans != null && !groupPlans.contains( plan.getId() ) )
                {
                    continue;
                }
            }
            result.add( new IdTitle( plan.getId(), plan.getTitle() ) );
        }
        return result;
    }

    /**
     * Данные диалога тарифа договора по режимам: новый, правка, копия, смена тарифа.
     */
    private class MasterDataHandler
        implements ContractTariffMasterDataHandler
    {
        @Override
        public ContractTariffMasterData get( ContractTariffMasterDataParam param, int userId )
            throws Exception
        {
            ContractTariffMasterData data;
            // Any mode other than EDIT, COPY or CHANGE is handled as a new tariff and takes the
            // contract id from param; the other modes load an existing tariff by its id.
            switch( param.getMode() )
            {
                case EDIT -> data = tariffEdit( param.getContractTariffId() );
                case COPY -> data = tariffCopy( param.getContractTariffId() );
                case CHANGE -> data = tariffChange( param.getContractTariffId() );
                default -> data = tariffNew( param.getContractId() );
            }
            int contractId = data.getContractTariff().getContractId();
            ContractTariffGroup group = currentGroup( getConnection(), contractId );
            // Any filter key other than all, null included, turns on the label-based filtering in
            // listPlans.
            boolean useFilter = !"all".equals( param.getFilterKey() );
            // The module filter is off (-1) and only used plans are shown, apart from the current
            // one. The contract's current group limits the list, and with no group, -1 turns that
            // limit off.
            data.setTariffs( listPlans( getConnection(), contractId, data.getContractTariff().getTariffPlanId(), -1, true, useFilter,
                                        group != null ? group.getTariffGroupId() : -1 ) );
            // Groups are those of the contract's domain, reduced to id and title through
            // toIdTitle.
            data.setTariffGroups( contractTariffGroupList( contractId ).stream().map( TariffGroup::toIdTitle ).toList() );
            return data;
        }

        private ContractTariffMasterData data( ContractTariff contractTariff, boolean editPeriodFrom )
        {
            // Every mode allows editing the comment, the group, the end date and the position;
            // only the start-date flag depends on the caller.
            return new ContractTariffMasterData().setContractTariff( contractTariff ).setEditComment( true ).setEditGroup( true )
                .setEditPeriodFrom( editPeriodFrom ).setEditPeriodTo( true ).setEditPosition( true );
        }

        private ContractTariff load( int contractTariffId )
            throws Exception
        {
            ContractTariff contractTariff = new ContractTariffDao( getConnection() ).get( contractTariffId );
            if( contractTariff == null )
            {
                throw new BGIllegalArgumentException();
            }
            return contractTariff;
        }

        @Override
        public ContractTariffMasterData tariffNew( int contractId )
        {
            // A new tariff starts today, has no end date and has an empty comment.
            return data( new ContractTariff().setContractId( contractId ).setPeriod( new Period( LocalDate.now(), null ) ).setComment( "" ), true );
        }

        @Override
        public ContractTariffMasterData tariffEdit( int contractTariffId )
            throws Exception
        {
            return data( load( contractTariffId ), true );
        }

        @Override
        public ContractTariffMasterData tariffCopy( int contractTariffId )
            throws Exception
        {
            // The copy's id is set to 0, so it no longer carries the source tariff's id.
            ContractTariff copy = ContractTariff.from( load( contractTariffId ) ).setId( 0 );
            return data( copy, true );
        }

        @Override
        public ContractTariffMasterData tariffChange( int contractTariffId )
            throws Exception
        {
            ContractTariff old = load( contractTariffId );
            // The replacement records which tariff it replaces, starts tomorrow and keeps the old
            // end date. If today is day D, the change begins on D+1, and with no old period it has
            // no end date. Its start date is fixed here, which is why editPeriodFrom is false.
            ContractTariff change = ContractTariff.from( old ).setId( 0 ).setReplacedFromContractTariffId( old.getId() )
                .setPeriod( new Period( LocalDate.now().plusDays( 1 ), old.getPeriod() != null ? old.getPeriod().getLocalDateTo() : null ) );
            return data( change, false );
        }
    }

    @Override
    public ContractTariffMasterData contractTariffMasterDataGet( ContractTariffMasterDataParam param )
        throws BGException
    {
        if( param == null || param.getMode() == null )
        {
            throw new BGIllegalArgumentException();
        }
        // A mode is required because get picks its preparation by mode.
        return tryReturn( () -> new MasterDataHandler().get( param, userId ) );
    }

    @Override
    public List<KeyValue> contractTariffMasterFilters( ContractTariffMasterDataParam param )
        throws BGException
    {
        return tryReturn( () -> new MasterDataHandler().filters( param, userId ) );
    }

    @Override
    public List<PersonalTariff> personalTariffList( int contractId )
        throws BGException
    {
        return tryReturn( () -> new PersonalTariffManager( getConnection() ).getPersonalTariffList( contractId ) );
    }

    @Override
    public PersonalTariff personalTariffGet( int id )
        throws BGException
    {
        return tryReturn( () -> new PersonalTariffManager( getConnection() ).getPersonalTariff( id ) );
    }

    @Override
    public void personalTariffUpdate( int contractId, PersonalTariff personalTariff )
        throws BGException
    {
        if( personalTariff == null )
        {
            throw new BGIllegalArgumentException();
        }
        tryCall( () -> {
            // The contractId argument overwrites any contract id already set on the personal
            // tariff before it is saved.
            personalTariff.setContractId( contractId );
            new PersonalTariffManager( getConnection() ).updatePersonalTariff( personalTariff );
            context.publishAfterCommit( new PersonalTariffUpdateEvent( userId, contractId, personalTariff.getId() ) );
        } );
    }

    @Override
    public void personalTariffDelete( int contractId, int id )
        throws BGException
    {
        tryCall( () -> {
            PersonalTariffManager manager = new PersonalTariffManager( getConnection() );
            PersonalTariff tariff = manager.getPersonalTariff( id );
            // A tariff that belongs to another contract is rejected the same way as a missing one,
            // so only a tariff of the named contract is deleted.
            if( tariff == null || tariff.getContractId() != contractId )
            {
                throw new BGIllegalArgumentException();
            }
            manager.deletePersonalTariff( id );
            context.publishAfterCommit( new PersonalTariffDeleteEvent( userId, contractId, id ) );
        } );
    }
}
