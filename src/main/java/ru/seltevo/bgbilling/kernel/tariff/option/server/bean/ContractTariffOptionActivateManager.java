/*
 * Carries out the contract-option actions on the one JDBC connection given to its constructor, and
 * never commits or closes that connection. Activation checks the option, the chosen mode,
 * availability, incompatible and required options, then works out the period and the sum. It
 * builds an optional charge, lets a before-activate event veto the activation or replace its
 * objects, and saves the charge before the contract option. Deactivation, reactivation and
 * deletion each load the contract option through getContractOption and then apply the codes of its
 * activation mode.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionBeforeActivateEvent;

/**
 * Активация, деактивация, реактивация и удаление опций договора по правилам режима активации.
 */
public class ContractTariffOptionActivateManager
    extends BGLogger
{
    /**
     * Every DAO this class creates is built on this connection, so all of its writes share
     * whatever transaction the caller runs.
     */
    private final Connection con;

    public ContractTariffOptionActivateManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Активирует опцию договору: период и сумма берутся из запроса, а если не заданы - из режима
     * активации. Возвращает код опции договора.
     */
    public int activateOptionWhithSumAndPeriod( TariffOptionService service, int userId, ContractTariffOptionData data )
        throws Exception
    {
        final int contractId = data.getContractId();
        // This one timestamp is used for the mode lookup, the availability check, the list of
        // current options, the default start and activatedTime.
        final Date now = new Date();

        TariffOption option = new TariffOptionDao( con ).get( data.getOptionId() );
        if( option == null )
        {
            throw new BGMessageException( "Опция не найдена." );
        }

        TariffOptionActivateMode mode = null;
        // The requested mode must be among those the DAO returns for this option at now. A mode id
        // that belongs to another option, or that is not returned at now, ends in "Режим активации
        // не найден."
        for( TariffOptionActivateMode m : new TariffOptionActivateModeDao( con ).getOptionActivateModeList( option.getId(), now ) )
        {
            if( m.getId() == data.getModeId() )
            {
                mode = m;
                break;
            }
        }
        if( mode == null )
        {
            throw new BGMessageException( "Режим активации не найден." );
        }

        boolean available = false;
        // Availability is asked from the service passed in, with no current option list given and
        // onlyAvailable set to true.
        for( TariffOption o : service.tariffOptionListAvailable( contractId, now, null, true, false, false ) )
        {
            if( o.getId() == option.getId() )
            {
                available = true;
                break;
            }
        }
        if( !available )
        {
            throw new BGMessageException( "Опция \"" + option.getTitle() + "\" недоступна для активации." );
        }

        ContractTariffOptionDao contractOptionDao = new ContractTariffOptionDao( con );
        List<ContractTariffOption> current = contractOptionDao.list( contractId, now );
        for( ContractTariffOption cto : current )
        {
            // Each option the contract has at now is checked against the new option's incompatible
            // ids. A null list skips the check.
            if( option.getIncompatible() != null && option.getIncompatible().contains( cto.getOptionId() ) )
            {
                throw new BGMessageException( "Опция несовместима с уже подключённой опцией " + cto.getOptionTitle() + "." );
            }
        }
        if( option.getDepends() != null )
        {
            for( Integer dependId : option.getDepends() )
            {
                // Every required id must appear among the current options. For example, depends
                // {5} with current options 3 and 7 fails with a message that names 5.
                if( current.stream().noneMatch( cto -> cto.getOptionId() == dependId ) )
                {
                    throw new BGMessageException( "Для активации опции требуется подключить опцию с кодом " + dependId + "." );
                }
            }
        }

        Date timeFrom = now;
        Date timeTo;
        // An explicit period overrides the mode. A missing start keeps now, and a missing end
        // leaves the option without an end.
        if( data.getPeriod() != null )
        {
            if( data.getPeriod().getDateFrom() != null )
            {
                timeFrom = data.getPeriod().getDateFrom();
            }
            timeTo = data.getPeriod().getDateTo();
            if( timeTo != null )
            {
                // период задаётся днями: последний день входит целиком
                Calendar end = Calendar.getInstance();
                end.setTime( timeTo );
                end.set( Calendar.HOUR_OF_DAY, 23 );
                end.set( Calendar.MINUTE, 59 );
                end.set( Calendar.SECOND, 59 );
                end.set( Calendar.MILLISECOND, 0 );
                // For example, an end date at midnight becomes 23:59:59.000 of the same day in the
                // default time zone. The mode-based end below is not adjusted this way.
                timeTo = end.getTime();
            }
        }
        else
        {
            // Without a period, the end is computed from the mode's duration, counted from now.
            timeTo = getTimeTo( timeFrom, mode );
        }

        // The request sum wins over the mode's chargeSumma. If both are null, ZERO is stored on
        // the option and no charge is made.
        BigDecimal sum = data.getSumma() != null ? data.getSumma() : mode.getChargeSumma();

        ContractTariffOption contractOption = new ContractTariffOption()
            .setContractId( contractId )
            .setOptionId( option.getId() )
            .setTimeFrom( timeFrom )
            .setTimeTo( timeTo )
            .setActivatedMode( mode.getId() )
            .setActivatedTime( now )
            .setSum( sum != null ? sum : BigDecimal.ZERO )
            .setUserId( userId )
            .setOptionComment( data.getComment() );

        Charge charge = null;
        // A charge needs a non-zero sum and a positive charge type. A sum of 0 creates none, while
        // a negative sum does create one, because only signum 0 is excluded.
        if( sum != null && sum.signum() != 0 && mode.getChargeTypeId() > 0 )
        {
            charge = new Charge();
            charge.setContractId( contractId );
            charge.setTypeId( mode.getChargeTypeId() );
            // The charge is dated at the option's start, not at the moment of activation.
            charge.setDate( timeFrom );
            charge.setSum( sum );
            charge.setUserId( userId );
            charge.setComment( "Активация опции \"" + option.getTitle() + "\"" );
        }

        Contract contract = ContractDao.getContract( con, contractId );
        // The event is given both objects before anything is written. Its isActivate result can
        // stop the activation, and the charge and contract option it returns replace the local
        // ones.
        TariffOptionBeforeActivateEvent event = EventProcessor.getInstance().request(
            new TariffOptionBeforeActivateEvent( contractId, userId, contract, option, mode, charge, contractOption, true ) );
        if( !event.isActivate() )
        {
            throw new BGMessageException( event.getMessage() != null ? event.getMessage() : "Активация опции отклонена." );
        }
        // If the returned event has a null charge, no charge is written and chargeId stays 0.
        charge = event.getCharge();
        contractOption = event.getContractTariffOption();

        if( charge != null )
        {
            // The charge is written first so that its id can be copied into the contract option
            // before that row is written.
            new ChargeDao( con ).update( charge );
            contractOption.setChargeId( charge.getId() );
        }

        contractOptionDao.update( contractOption );

        getLogger().info( "Option {} activated for contract {} by user {}", option.getId(), contractId, userId );

        // The returned id is taken from the contract option the event handed back, after the DAO
        // update.
        return contractOption.getId();
    }

    /**
     * Окончание действия по режиму активации: 0 - бессрочно, 1 - дни, 2 - месяцы, 3 - до конца
     * месяца, 4 - часы.
     */
    static Date getTimeTo( Date timeFrom, TariffOptionActivateMode mode )
    {
        Calendar time = Calendar.getInstance();
        time.setTime( timeFrom );
        switch( mode.getPeriodMode() )
        {
            case 1:
                time.add( Calendar.DAY_OF_MONTH, mode.getPeriodCol() );
                break;
            case 2:
                time.add( Calendar.MONTH, mode.getPeriodCol() );
                break;
            case 3:
                time.set( Calendar.DAY_OF_MONTH, 1 );
                time.set( Calendar.HOUR_OF_DAY, 0 );
                time.set( Calendar.MINUTE, 0 );
                time.set( Calendar.SECOND, 0 );
                time.set( Calendar.MILLISECOND, 0 );
                time.add( Calendar.MONTH, 1 );
                break;
            case 4:
                time.add( Calendar.HOUR_OF_DAY, mode.getPeriodCol() );
                break;
            default:
                return null;
        }
        return time.getTime();
    }

    public void deactivateOption( int userId, int contractId, int contractOptionId )
        throws Exception
    {
        // This public path always enforces the mode's deactivation rule, and throws if the option
        // has already ended.
        tryDeactivateOption( userId, contractId, contractOptionId, true, false );
    }

    /**
     * Деактивирует опцию договора с текущего момента.
     *
     * @param checkMode проверять, разрешает ли режим активации деактивацию
     * @param silent уже закончившаяся опция - не ошибка, возвращается false
     */
    public boolean tryDeactivateOption( int userId, int contractId, int contractOptionId, boolean checkMode, boolean silent )
        throws Exception
    {
        ContractTariffOptionDao dao = new ContractTariffOptionDao( con );
        ContractTariffOption contractOption = getContractOption( dao, contractId, contractOptionId );
        Date now = new Date();

        // An option has ended when timeTo is not after now, so a timeTo equal to now counts as
        // ended. A null timeTo never counts as ended.
        if( contractOption.getTimeTo() != null && !contractOption.getTimeTo().after( now ) )
        {
            if( silent )
            {
                return false;
            }
            throw new BGMessageException( "Опция уже деактивирована!" );
        }

        if( checkMode )
        {
            TariffOptionActivateMode mode = new TariffOptionActivateModeDao( con ).get( contractOption.getActivatedMode() );
            // If the mode can no longer be loaded, there is no restriction.
            if( mode != null && mode.getDeactivationMode() == 0 )
            {
                throw new BGMessageException( "Деактивация опции запрещена режимом активации." );
            }
        }

        // An option that has not started yet gets timeTo equal to its timeFrom, so its period
        // becomes empty instead of ending before it begins.
        contractOption.setTimeTo( now.before( contractOption.getTimeFrom() ) ? contractOption.getTimeFrom() : now )
            .setDeactivatedTime( now )
            .setUserId( userId );
        dao.update( contractOption, false );

        getLogger().info( "Option {} of contract {} deactivated by user {}", contractOptionId, contractId, userId );
        return true;
    }

    public void reactivateOption( int userId, int contractId, int contractOptionId )
        throws Exception
    {
        ContractTariffOptionDao dao = new ContractTariffOptionDao( con );
        ContractTariffOption contractOption = getContractOption( dao, contractId, contractOptionId );

        // No check is made that the option was deactivated. Only the mode's reactivation code is
        // tested, and a missing mode allows reactivation.
        TariffOptionActivateMode mode = new TariffOptionActivateModeDao( con ).get( contractOption.getActivatedMode() );
        if( mode != null && mode.getReactivationMode() == 0 )
        {
            throw new BGMessageException( "Реактивация опции запрещена режимом активации." );
        }

        // Clearing timeTo also removes an end that the mode computed at activation, so the option
        // is left with no end.
        contractOption.setTimeTo( null )
            .setDeactivatedTime( null )
            .setUserId( userId );
        dao.update( contractOption, false );
    }

    /**
     * Удаляет опцию договора; для абонента (customer) действуют ограничения режима активации.
     * Расход активации удаляется, если так задано в режиме.
     */
    public void deleteOption( int userId, int contractId, int contractOptionId, boolean customer )
        throws Exception
    {
        ContractTariffOptionDao dao = new ContractTariffOptionDao( con );
        ContractTariffOption contractOption = getContractOption( dao, contractId, contractOptionId );

        TariffOptionActivateMode mode = new TariffOptionActivateModeDao( con ).get( contractOption.getActivatedMode() );
        // Operator calls, where customer is false, skip both delete rules.
        if( customer && mode != null )
        {
            if( mode.getDeleteMode() == 0 )
            {
                throw new BGMessageException( "Удаление опции запрещено режимом активации." );
            }
            // Code 2 allows deletion only while now is strictly before timeFrom. Deletion at the
            // start moment itself is refused.
            if( mode.getDeleteMode() == 2 && !new Date().before( contractOption.getTimeFrom() ) )
            {
                throw new BGMessageException( "Опцию можно удалить только до начала её действия." );
            }
        }

        // The charge is removed when the mode is missing or its deleteChargeMode is 1, and kept
        // when that code is 0. With no charge, chargeId is 0 and nothing is removed.
        if( contractOption.getChargeId() > 0 && ( mode == null || mode.getDeleteChargeMode() == 1 ) )
        {
            new ChargeDao( con ).delete( contractOption.getChargeId() );
        }

        dao.delete( contractOptionId );

        getLogger().info( "Option {} of contract {} deleted by user {}", contractOptionId, contractId, userId );
    }

    /**
     * An option that belongs to another contract gets the same "not found" error as one that does
     * not exist.
     */
    private ContractTariffOption getContractOption( ContractTariffOptionDao dao, int contractId, int contractOptionId )
        throws Exception
    {
        ContractTariffOption contractOption = dao.get( contractOptionId );
        if( contractOption == null || contractOption.getContractId() != contractId )
        {
            throw new BGMessageException( "Опция договора не найдена." );
        }
        return contractOption;
    }
}
