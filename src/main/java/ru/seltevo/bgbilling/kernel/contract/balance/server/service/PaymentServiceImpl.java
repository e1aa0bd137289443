/*
 * Payment operations behind the PaymentService web-service endpoint. paymentUpdate either saves
 * one payment or, for a new payment with a distribution string, splits it into one payment per
 * contract:sum pair. Each saved payment gets a balance update for its contract and two queued
 * events. paymentDelete checks ownership, deletes the row, updates the balance and queues a
 * deletion event. The remaining methods are single DAO reads inside tryReturn.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService")
public class PaymentServiceImpl
    extends AbstractService
    implements PaymentService
{
    @Override
    public List<Integer> paymentUpdate( Payment payment, String distribution )
        throws BGException
    {
        // Validation covers the incoming payment even when a distribution replaces its contract
        // and sum below. So a valid contract id is required in both cases.
        if( payment == null || payment.getContractId() <= 0 || payment.getTypeId() <= 0 || payment.getDate() == null )
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn( () -> {
            List<Payment> payments = new ArrayList<>();
            // Splitting happens only for a new payment (id 0 or less) with a non-blank
            // distribution. An existing payment is always saved as it is, and any distribution is
            // ignored.
            if( payment.getId() <= 0 && Utils.notBlankString( distribution ) )
            {
                // Each element of Utils.toList(distribution) must be "contractId:sum". For
                // example, the pairs "101:50" and "102:25.5" give two payments, of 50 and 25.5,
                // for contracts 101 and 102. Elements without exactly one colon are skipped. An
                // unparsable sum becomes zero.
                for( String pair : Utils.toList( distribution ) )
                {
                    String[] tokens = pair.split( ":" );
                    if( tokens.length == 2 )
                    {
                        // Each split payment copies only type, date and comment from the original;
                        // its id stays unset, so it is saved as a separate payment.
                        payments.add( new Payment().setContractId( Utils.parseInt( tokens[0] ) ).setTypeId( payment.getTypeId() )
                            .setDate( payment.getDate() ).setSum( Utils.parseBigDecimal( tokens[1], BigDecimal.ZERO ) )
                            .setComment( payment.getComment() ) );
                    }
                }
            }
            else
            {
                // When no pair is valid, the list stays empty, nothing is saved, and an empty id
                // list is returned.
                payments.add( payment );
            }

            PaymentDao paymentDao = new PaymentDao( getConnection() );
            List<Integer> result = new ArrayList<>();
            // One BalanceUtils is shared by every payment in the loop and closed once after the
            // last one.
            try( BalanceUtils balanceUtils = new BalanceUtils( getConnection() ) )
            {
                for( Payment item : payments )
                {
                    Date oldDate = null;
                    if( item.getId() > 0 )
                    {
                        // The previous date is read before paymentDao.update overwrites it. This
                        // lets the balance update start from whichever date is earlier.
                        Payment old = paymentDao.get( item.getId() );
                        oldDate = old != null ? old.getDate() : null;
                    }
                    // Every saved payment is stamped with the calling user.
                    item.setUserId( userId );
                    paymentDao.update( item );
                    // The ids are collected in the order of the payments, so they match the order
                    // of the distribution pairs.
                    result.add( item.getId() );
                    // The earlier of the stored and new dates is used. For example, moving a
                    // payment from day 20 to day 5 passes day 5, and moving it from day 5 to day
                    // 20 also passes day 5.
                    balanceUtils.updateBalance( oldDate != null && oldDate.before( item.getDate() ) ? oldDate : item.getDate(), item.getContractId() );
                    context.publishAfterCommit( new PaymentEvent( userId, item ) );
                    // The full sum is reported with 3 as the second argument, where
                    // ChargeServiceImpl uses 4.
                    context.publishAfterCommit( new ContractBalanceChangedEvent( item.getContractId(), 3, item.getSum() ) );
                }
            }
            return result;
        } );
    }

    @Override
    public void paymentDelete( int contractId, int id )
        throws BGException
    {
        tryCall( () -> {
            PaymentDao paymentDao = new PaymentDao( getConnection() );
            // The payment is read before deletion to check its contract and to keep its date and
            // sum for the balance and the events.
            Payment payment = paymentDao.get( id );
            if( payment == null || payment.getContractId() != contractId )
            {
                // A missing payment or one of another contract throws before anything is deleted.
                throw new BGIllegalArgumentException();
            }
            paymentDao.delete( id );
            try( BalanceUtils balanceUtils = new BalanceUtils( getConnection() ) )
            {
                balanceUtils.updateBalance( payment.getDate(), contractId );
            }
            // The deletion event carries the payment as it was loaded before the delete.
            context.publishAfterCommit( new PaymentDeletedEvent( userId, payment ) );
            // The sum is negated, so removing a payment of 200 reports -200.
            context.publishAfterCommit( new ContractBalanceChangedEvent( contractId, 3, payment.getSum().negate() ) );
        } );
    }

    @Override
    public Payment paymentGet( int id )
        throws BGException
    {
        return tryReturn( () -> new PaymentDao( getConnection() ).get( id ) );
    }

    @Override
    public SearchResult<Payment> paymentList( int contractId, Period period, int members )
        throws BGException
    {
        // Filtering by contract and period, and the members argument, are left to PaymentDao.
        return tryReturn( () -> new PaymentDao( getConnection() ).getPaymentList( contractId, period, members ) );
    }

    @Override
    public PaymentType paymentTypeGet( int id )
        throws BGException
    {
        return tryReturn( () -> new PaymentTypeDao( getConnection() ).getDirectoryItem( id ) );
    }

    @Override
    public List<PaymentType> paymentTypeList()
        throws BGException
    {
        return tryReturn( () -> new PaymentTypeDao( getConnection() ).directoryItems() );
    }

    @Override
    public PaymentTypeItem paymentTypeTree( int flag, boolean emptyRootNeed )
        throws BGException
    {
        // flag and emptyRootNeed go straight to PaymentTypeDao.getTree.
        return tryReturn( () -> new PaymentTypeDao( getConnection() ).getTree( flag, emptyRootNeed ) );
    }
}
