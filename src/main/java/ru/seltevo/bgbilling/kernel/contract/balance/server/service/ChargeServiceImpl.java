/*
 * Charge operations behind the ChargeService web-service endpoint. chargeUpdate and chargeDelete
 * change rows through ChargeDao and pass a date and contract to BalanceUtils.updateBalance. They
 * then queue events with context.publishAfterCommit. The read methods and the charge-type methods
 * each make one DAO call inside tryReturn. The connection, userId and context all come from
 * AbstractService.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * endpointInterface ties the published web-service contract to ChargeService, so only that
 * interface's operations are exposed.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService")
public class ChargeServiceImpl
    extends AbstractService
    implements ChargeService
{
    @Override
    public int chargeUpdate( Charge charge )
        throws BGException
    {
        // The check runs before tryReturn, so bad input fails without opening a DAO. Contract,
        // type and date are required, but the id may be 0 or less, which skips the lookup of a
        // previous version below.
        if( charge == null || charge.getContractId() <= 0 || charge.getTypeId() <= 0 || charge.getDate() == null )
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn( () -> {
            ChargeDao chargeDao = new ChargeDao( getConnection() );
            Date oldDate = null;
            if( charge.getId() > 0 )
            {
                // The stored date must be read before chargeDao.update overwrites the row, or the
                // date the charge moved away from would be lost. A missing row leaves oldDate
                // null.
                Charge old = chargeDao.get( charge.getId() );
                oldDate = old != null ? old.getDate() : null;
            }
            // The charge is stamped with the calling user on every save, whatever userId the
            // client sent.
            charge.setUserId( userId );
            chargeDao.update( charge );
            try( BalanceUtils balanceUtils = new BalanceUtils( getConnection() ) )
            {
                // The earlier of the stored and new dates is passed on. For example, old day 5 and
                // new day 20 give day 5, and old day 20 and new day 5 also give day 5. This way
                // the span the charge left is covered as well as the span it entered.
                balanceUtils.updateBalance( oldDate != null && oldDate.before( charge.getDate() ) ? oldDate : charge.getDate(), charge.getContractId() );
            }
            context.publishAfterCommit( new ChargeEvent( userId, charge ) );
            // The full current sum is reported with 4 as the second argument; PaymentServiceImpl
            // passes 3 for payments.
            context.publishAfterCommit( new ContractBalanceChangedEvent( charge.getContractId(), 4, charge.getSum() ) );
            // Returns the id as read from the bean after chargeDao.update.
            return charge.getId();
        } );
    }

    @Override
    public void chargeDelete( int contractId, int id )
        throws BGException
    {
        tryCall( () -> {
            ChargeDao chargeDao = new ChargeDao( getConnection() );
            // The charge is loaded first, both to check that it belongs to contractId and to keep
            // its date and sum after the row is gone.
            Charge charge = chargeDao.get( id );
            if( charge == null || charge.getContractId() != contractId )
            {
                // A missing charge and a charge of another contract fail the same way, so nothing
                // is deleted in either case.
                throw new BGIllegalArgumentException();
            }
            chargeDao.delete( id );
            try( BalanceUtils balanceUtils = new BalanceUtils( getConnection() ) )
            {
                // Uses the deleted charge's own date, since no new date exists.
                balanceUtils.updateBalance( charge.getDate(), contractId );
            }
            // The sum is negated, so deleting a charge of 150 reports -150.
            context.publishAfterCommit( new ContractBalanceChangedEvent( contractId, 4, charge.getSum().negate() ) );
        } );
    }

    @Override
    public Charge chargeGet( int id )
        throws BGException
    {
        // The id is passed to the DAO unchecked; the result is whatever ChargeDao.get returns.
        return tryReturn( () -> new ChargeDao( getConnection() ).get( id ) );
    }

    @Override
    public SearchResult<Charge> chargeList( int contractId, int chargeTypeId, Period period, int members )
        throws BGException
    {
        // Contract, type, period and members are passed to the DAO unchanged; filtering and paging
        // are left to ChargeDao.
        return tryReturn( () -> new ChargeDao( getConnection() ).getChargeList( contractId, chargeTypeId, period, members ) );
    }

    @Override
    public SearchResult<Charge> paybackList( int contractId, int paybackTypeId, Period period, int members )
        throws BGException
    {
        // Same shape as chargeList but reads paybacks through getPaybackList.
        return tryReturn( () -> new ChargeDao( getConnection() ).getPaybackList( contractId, paybackTypeId, period, members ) );
    }

    @Override
    public ChargeType chargeTypeGet( int id )
        throws BGException
    {
        return tryReturn( () -> new ChargeTypeDao( getConnection() ).getDirectoryItem( id ) );
    }

    @Override
    public List<ChargeType> chargeTypeList()
        throws BGException
    {
        return tryReturn( () -> new ChargeTypeDao( getConnection() ).directoryItems() );
    }

    @Override
    public PaymentTypeItem chargeTypeTree( int flag, boolean isPayback, boolean emptyRootNeed )
        throws BGException
    {
        // flag, isPayback and emptyRootNeed are passed unchanged to ChargeTypeDao.getTree; the
        // tree comes back as a PaymentTypeItem.
        return tryReturn( () -> new ChargeTypeDao( getConnection() ).getTree( flag, isPayback, emptyRootNeed ) );
    }
}
