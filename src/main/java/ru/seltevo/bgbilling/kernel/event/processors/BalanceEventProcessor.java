/*
 * Listener that locks or unlocks a contract's services in each of its modules when statuses,
 * balances, payments, charges or limits change. The constructor registers for six event types and
 * switches on convergence balance event generation. notify loads the contract runtime, holds its
 * lock for the whole pass and sends status events to processStatus. All other events go to
 * processBalance, for the contract and for each dependent sub-contract, and the context is
 * committed at the end. When the balance is high enough, processBalance either unlocks or first
 * lets activateCreditContract change the contract status according to server setup keys; otherwise
 * it locks.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import seltevo.billing.server.ApplicationModule;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ConvergenceBalanceEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Locks and unlocks contract services in modules on status, balance, payment
 * and charge events.
 */
class BalanceEventProcessor
        extends BGLogger
        implements EventListener<Event>
{
    /**
     * Unlock and UnlockNow only reach modules in which the runtime's current status is active.
     * LockNow reaches every module in the list.
     */
    private static enum ActionType
    {
        Unlock, UnlockNow, LockNow
    };


    /**
     * Setup keys are read again on every credit activation attempt, so configuration changes apply
     * to the next event.
     */
    private final DefaultServerSetup setup;
    private final StatusCache statusCache = StatusCache.getInstance();
    private final ModuleCache moduleCache = ModuleCache.getInstance();

    public BalanceEventProcessor(final Setup setup)
        throws BGException
    {
        this.setup = setup;

        // Gets the runtime map early, and enables convergence balance event generation before the
        // balance manager instance is first obtained.
        ContractRuntimeMap.getInstance();
        ConvergenceBalanceManager.setGenerateConvergenceBalanceEvents( true );
        ConvergenceBalanceManager.getInstance();

        EventProcessor eventProcessor = EventProcessor.getInstance();
        // Registers the six event classes; ConvergenceBalanceEvent matches the generation switched
        // on just above.
        eventProcessor.addListener( this, ContractStatusChangedEvent.class );
        eventProcessor.addListener( this, ConvergenceBalanceEvent.class );
        eventProcessor.addListener( this, PaymentEvent.class );
        eventProcessor.addListener( this, PaymentDeletedEvent.class );
        eventProcessor.addListener( this, ChargeEvent.class );
        eventProcessor.addListener( this, LimitChangedEvent.class );
    }

    @Override
    public void notify( final Event event, final EventListenerContext ctx )
            throws BGException
    {
        int contractId = event.getContractId();
        getLogger().info( "Process event contractId:" + contractId + "; event:" + event.toString() );
        try
        {
            ConnectionSet connectionSet = ctx.getConnectionSet();
            ContractRuntimeMap contractRuntimeMap = ContractRuntimeMap.getInstance();

            ContractRuntime contractRuntime = contractRuntimeMap.getContractRuntime( connectionSet, contractId );
            // A missing runtime ends processing before any lock is taken and without commit.
            if( contractRuntime == null )
            {
                return;
            }

            // The runtime lock covers all processing and the commit. It is released in finally
            // even when processing throws.
            contractRuntime.lock();
            try
            {
                Set<Integer> moduleSet = contractRuntime.getModuleIds();
                // Modules are visited in the order given by getModulesListProcessSorted for the
                // contract's module ids.
                List<BGModule> moduleEventList = moduleCache.getModulesListProcessSorted( moduleSet );

                // Status events touch only this contract. Every other registered event takes the
                // balance path, which is then repeated for dependent sub-contracts.
                if( event instanceof ContractStatusChangedEvent )
                    processStatus( (ContractStatusChangedEvent)event, ctx, connectionSet, moduleEventList, contractId,
                                   contractRuntime );
                else
                {
                    processBalance( event, ctx, connectionSet, moduleEventList, contractId, contractRuntime );
                    // Sub-contracts are handled under the parent's runtime lock only; a null array
                    // skips them.
                    int[] dependSubContractsIds = contractRuntime.getDependSubContractIds();
                    if( dependSubContractsIds != null )
                    {
                        int size = dependSubContractsIds.length;
                        for( int i = 0; i < size; i++ )
                        {
                            int subContractId = dependSubContractsIds[i];
                            getLogger().info( "Processing balance event for depend sub contract " + subContractId );
                            // Each sub-contract is handled with the same event but its own id,
                            // runtime and sorted module list.
                            ContractRuntime subContractRuntime = contractRuntimeMap.getContractRuntime(
                                                    connectionSet, subContractId );
                            moduleSet = subContractRuntime.getModuleIds();
                            moduleEventList = moduleCache.getModulesListProcessSorted( moduleSet );
                            processBalance( event, ctx, connectionSet, moduleEventList, subContractId, subContractRuntime );
                        }
                    }
                }

                // Commit happens once, after the contract and all sub-contracts are processed. An
                // exception before it skips the commit.
                ctx.commit();
            }
            finally
            {
                contractRuntime.unlock();
            }
        }
        catch( Exception ex )
        {
            // Every exception is logged and swallowed here, so the caller of notify sees no
            // failure.
            logError( ex );
        }
    }

    private void processStatus( final ContractStatusChangedEvent event, final EventListenerContext ctx,
                                final ConnectionSet connectionSet, final List<BGModule> moduleEventList,
                                final int contractId, final ContractRuntime contractRuntime )
            throws BGException
    {
        // Uses the convergence balance at the current time; balanceOk is taken before the status
        // is stored.
        ConvergenceBalance balance = ConvergenceBalanceManager.getInstance().getBalance( connectionSet, contractId,
                                                                                         System.currentTimeMillis() );
        boolean balanceOk = balance.isBalanceExceedsLimit();

        ContractStatus status = event.getStatus();
        int statusCode = status.getStatus();
        // The new status is stored on the runtime before the loop, so module calls receive the
        // runtime with that status.
        contractRuntime.setStatus( statusCode );

        for( BGModule module : moduleEventList )
        {
            // An active status with a balance over the limit leads to unlockService. An inactive
            // status leads to lockService whatever the balance. An active status with a short
            // balance changes nothing.
            if( statusCache.isModuleActiveStatus( module.getId(), statusCode ) )
            {
                if( balanceOk )
                {
                    ApplicationModule applicationModule = moduleCache.getApplicationModule( module.getName() );
                    if( applicationModule != null )
                    {
                        moduleCache.getApplicationModule( module.getName() ).unlockService( connectionSet.getConnection(),
                                                                                            module.getId(),
                                                                                            contractRuntime,
                                                                                            balance.getBalance(),
                                                                                            balance.getLimit(),
                                                                                            false );
                    }
                    else
                    {
                        getLogger().error( "moduleCache.getApplicationModule( \"{}\" ) = null", module.getName() );
                    }
                }
            }
            else
            {
                ApplicationModule applicationModule = moduleCache.getApplicationModule( module.getName() );
                if( applicationModule != null )
                {
                    // The status path uses lockService and unlockService with lightweight false,
                    // not the Now variants used by the balance path.
                    applicationModule.lockService( connectionSet.getConnection(),
                                                   module.getId(), contractRuntime,
                                                   balance.getBalance(), balance.getLimit(),
                                                   false );
                }
                else
                {
                    getLogger().error( "moduleCache.getApplicationModule( \"{}\" ) = null", module.getName() );
                }
            }
        }
    }

    /**
     * Выполняет разблокировку/заблокировку и активацию договора на основании
     * изменившегося баланса.
     */
    private void processBalance( final Event event, final EventListenerContext ctx,
                                 final ConnectionSet connectionSet, final List<BGModule> moduleEventList,
                                 final int contractId, final ContractRuntime contractRuntime )
            throws Exception
    {
        // Convergence balance events use the live convergence balance and the status cached in the
        // runtime, with lightweight true. Other events read the contract and its monthly balance
        // from the database and use the contract's stored status, with lightweight false.
        if( event instanceof ConvergenceBalanceEvent )
        {
            ConvergenceBalance convergenceBalance = ConvergenceBalanceManager.getInstance().getBalance( connectionSet,
                                                                                                        contractId,
                                                                                                        System.currentTimeMillis() );
            BigDecimal saldo = convergenceBalance.getSaldo();
            boolean balanceOk = convergenceBalance.isBalanceExceedsLimit();

            processBalance( connectionSet, contractRuntime, contractRuntime.getStatus(), balanceOk,
                            convergenceBalance.getBalance(), saldo, convergenceBalance.getLimit(), moduleEventList, true );
        }
        else
        {
            // The contract is read through the connection set, while the balance DAO uses the
            // context's connection.
            Contract contract = ContractDao.getContract( connectionSet.getConnection(), contractId );

            Calendar calendar = new GregorianCalendar();
            final int yy = calendar.get( Calendar.YEAR );
            // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; in March mm becomes 3.
            final int mm = calendar.get( Calendar.MONTH ) + 1;

            BalanceDao balanceDao = new BalanceDao( ctx.getConnection() );
            // A dependent sub-contract is judged by its super contract's balance, but still
            // against its own balance limit.
            ContractBalance balance = contract.isDependSub() ? balanceDao.getContractBalance( contract.getSuperContractId(),
                                                               yy, mm ) : balanceDao.getContractBalance( contractId, yy, mm );
            BigDecimal balanceValue = balance.toBalance();
            // Balance equal to the limit counts as ok. With a limit of 0, a balance of 0 passes
            // and -0.01 fails.
            boolean balanceOk = balanceValue.compareTo( contract.getBalanceLimit() ) >= 0;

            // The stored saldo is used only when the returned balance record is for the current
            // year and month; otherwise the balance value is used as saldo.
            BigDecimal saldoValue = balance.getYear() == yy && balance.getMonth() == mm ? balance.toSaldo() : balanceValue;

            processBalance( connectionSet, contractRuntime, contract.getStatus(), balanceOk, balanceValue, saldoValue,
                            contract.getBalanceLimit(), moduleEventList, false );
        }
    }

    private void processBalance(final ConnectionSet connectionSet, final ContractRuntime contractRuntime,
                                final int currentStatus, boolean balanceOk, BigDecimal balance, BigDecimal saldo,
                                BigDecimal limit, List<BGModule> moduleEventList, boolean lightweight)
            throws SQLException, BGException
    {
        // With an ok balance and balance mode 0, credit activation is tried first. UnlockNow runs
        // only if activation reports no status change. Any other mode gets a plain Unlock, and a
        // short balance gets LockNow.
        if( balanceOk )
        {
            if( contractRuntime.getBalanceMode() == 0 )
            {
                getLogger().debug( "Try to activate credit contract by balance." );
                // Попытаемся активировать договор.
                if( !activateCreditContract( connectionSet, contractRuntime, currentStatus, saldo ) )
                {
                    getLogger().debug( "Unlocking credit contract with now unlock." );
                    lockUnlock( ActionType.UnlockNow, moduleEventList, connectionSet.getConnection(), contractRuntime,
                                balance, limit, lightweight );
                }
            }
            else
            {
                getLogger().debug( "Activating debet contract by balance." );
                lockUnlock( ActionType.Unlock, moduleEventList, connectionSet.getConnection(), contractRuntime, balance,
                            limit, lightweight );
            }
        }
        else
        {
            getLogger().debug( "Locking service in modules with now lock" );
            lockUnlock( ActionType.LockNow, moduleEventList, connectionSet.getConnection(), contractRuntime, balance, limit,
                        lightweight );
        }
    }

    /**
     * Выполняет разблокировку/заблокировку модулей.
     */
    private void lockUnlock( ActionType mode, List<BGModule> moduleList, Connection con,
                             ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
            throws BGException
    {
        for( BGModule module : moduleList )
        {
            // A module missing from the application cache is logged and skipped, so the remaining
            // modules are still processed.
            ApplicationModule applicationModule = moduleCache.getApplicationModule( module.getName() );
            if( applicationModule == null )
            {
                getLogger().error( "Can't find application module: " + module.getName() );
                continue;
            }

            // Both unlock variants test the runtime's status at call time, so a module where that
            // status is inactive is left alone.
            if( mode == ActionType.Unlock
                            && statusCache.isModuleActiveStatus( module.getId(), contractRuntime.getStatus() ) )
            {
                applicationModule.unlockService( con, module.getId(), contractRuntime, balance, limit, lightweight );
            }
            else if( mode == ActionType.UnlockNow
                            && statusCache.isModuleActiveStatus( module.getId(), contractRuntime.getStatus() ) )
            {
                applicationModule.unlockServiceNow( con, module.getId(), contractRuntime, balance, limit, lightweight );
            }
            else if( mode == ActionType.LockNow )
            {
                applicationModule.lockServiceNow( con, module.getId(), contractRuntime, balance, limit, lightweight );
            }
        }
    }

    private boolean activateCreditContract(ConnectionSet connectionSet, ContractRuntime contractRuntime,
                                           final int currentStatus, final BigDecimal saldo )
            throws SQLException, BGException
    {
        // Returns true only when an openable status was replaced by the active credit status.
        // Every early return and every other branch yields false.
        boolean wasActivate = false;

        // Any value other than "0" turns activation off; the default "0" keeps it on.
        if( !setup.get( "do.not.open.contract.on.payment", "0" ).equals( "0" ) )
            return wasActivate;
        String doNotOpenGroupsOnPayment = setup.get( "do.not.open.groups.on.payment", null );
        if( doNotOpenGroupsOnPayment != null )
        {
            // The configured group list becomes a bit mask. A contract sharing any bit with it is
            // never activated here.
            long groups = Utils.enumToMask( doNotOpenGroupsOnPayment );
            if( (contractRuntime.getContractGroups() & groups) != 0 )
                return wasActivate;
        }
        // The active status defaults to 0 when the key is missing, openable statuses to 2 and 3,
        // and overridable future statuses to 2.
        int creditActiveStatus = setup.getInt( "credit.contract.active.status", 0 );
        // набор статусов в которых договор можно открыть выплатой
        Set<Integer> creditMayByOpenStatus = Utils.toIntegerSet( setup.get( "credit.contract.open.by.payment.status",
                                                                            "2,3" ) );
        // набор будущих статусов, которые заменяются активным статусом, если договор уже активен
        Set<Integer> overrideToActiveFutureStatus = Utils.toIntegerSet( setup.get( "credit.contract.override.future.to.active.status",
                                                                                   "2" ) );

        Calendar date = new GregorianCalendar();
        // compareTo greater than -1 means saldo is zero or positive. A saldo of 0 proceeds, while
        // -5 returns false without touching statuses.
        if( saldo.compareTo( BigDecimal.ZERO ) > -1 )
        {
            try
            {
                ContractStatusDao contractStatusDao = new ContractStatusDao( connectionSet.getConnection() );
                if( creditMayByOpenStatus.contains( currentStatus ) )
                {
                    // The new status record starts now, is for this contract and carries the
                    // configured active status.
                    ContractStatus contractStatus = new ContractStatus().setDateFrom( date.getTime() ).setStatus(creditActiveStatus ).setContractId(
                            contractRuntime.contractId );
                    contractStatusDao.changeStatus( contractStatus, 0 );
                    wasActivate = true;
                }else if(currentStatus == creditActiveStatus){
                    // For an already active contract, each status after now whose code is in the
                    // override set is rewritten to the active status with a server comment.
                    // wasActivate stays false, so the caller still calls UnlockNow.
                    List<ContractStatus> statusList = contractStatusDao.getStatusListAfterDate(contractRuntime.contractId, date);
                    for ( ContractStatus status : statusList )
                    {
                        if (overrideToActiveFutureStatus.contains( status.getStatus() ))
                        {
                            status.setStatus( creditActiveStatus );
                            status.setComment( "Статус установлен сервером" );
                            contractStatusDao.changeStatus( status, 0 );
                        }
                    }
                }
            }
            catch( Exception ex )
            {
                // Any failure while changing statuses, including SQLException, is rethrown wrapped
                // in BGException.
                throw new BGException( ex );
            }
        }
        return wasActivate;
    }
}
