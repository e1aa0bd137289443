/*
 * Computes a contract's balance at a given time and remembers, per contract, whether it was at or
 * above the contract's limit. getBalance loads the contract, reads money from the super contract
 * when the contract is a dependent sub-contract, takes the running balance and that month's
 * record, and wraps them with the contract's own limit into a ConvergenceBalance. The new
 * at-or-above-limit flag replaces the stored one in lastState; when event generation is switched
 * on and the flag changed, a ConvergenceBalanceEvent is published. The singleton instance and the
 * static switch are shared by every caller.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ConvergenceBalanceEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Расчёт текущего баланса договора. Зависимый субдоговор считается по балансу суперконтракта.
 * Если включена генерация событий, при переходе остатка через лимит публикуется ConvergenceBalanceEvent.
 */
public class ConvergenceBalanceManager
{
    private static final ConvergenceBalanceManager INSTANCE = new ConvergenceBalanceManager();

    /**
     * Static and volatile, so a change made through setGenerateConvergenceBalanceEvents is seen at
     * once by threads already calling getBalance; events are off until it is set.
     */
    private static volatile boolean generateConvergenceBalanceEvents = false;

    /**
     * Последнее известное состояние "остаток не ниже лимита" по договорам.
     */
    private final Map<Integer, Boolean> lastState = new ConcurrentHashMap<>();

    private ConvergenceBalanceManager()
    {
    }

    public static ConvergenceBalanceManager getInstance()
    {
        return INSTANCE;
    }

    public static void setGenerateConvergenceBalanceEvents( boolean value )
    {
        generateConvergenceBalanceEvents = value;
    }

    public ConvergenceBalance getBalance( ConnectionSet connectionSet, int contractId, long time )
        throws BGException
    {
        Connection con = connectionSet.getConnection();
        Contract contract = ContractDao.getContract( con, contractId );
        if( contract == null )
        {
            throw new BGException( "Договор не найден: " + contractId );
        }
        // A dependent sub-contract has no balance of its own, so the money comes from its super
        // contract, while the result and lastState keep the requested contractId.
        int balanceContractId = contract.isDependSub() ? contract.getSuperContractId() : contractId;
        // The date uses the server's default time zone, so a time close to midnight can land on a
        // different day, or month, than it would in UTC.
        LocalDate date = Instant.ofEpochMilli( time ).atZone( ZoneId.systemDefault() ).toLocalDate();

        BigDecimal balance;
        ContractBalance month;
        // BalanceUtils is closed after both reads; any failure, including SQLException from
        // BalanceDao, is rewrapped as BGException.
        try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
        {
            balance = balanceUtils.getBalance( date, balanceContractId );
            month = new BalanceDao( con ).getContractBalance( balanceContractId, date.getYear(), date.getMonthValue() );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        // The saldo comes from the month record of the balance-owning contract, but the limit
        // always comes from the requested contract.
        ConvergenceBalance result = new ConvergenceBalance( contractId, time, balance, month.toSaldo(), contract.getBalanceLimit() );

        boolean state = result.isBalanceExceedsLimit();
        // put returns the previous flag in one step; the first reading for a contract returns
        // null, so no event is raised until a second reading exists. Example: flags true then
        // false publish one event, true then true publish none. The flag is recorded even while
        // events are switched off.
        Boolean previous = lastState.put( contractId, state );
        if( generateConvergenceBalanceEvents && previous != null && previous != state )
        {
            EventProcessor.getInstance().publish( new ConvergenceBalanceEvent( contractId, balance ) );
        }
        return result;
    }
}
