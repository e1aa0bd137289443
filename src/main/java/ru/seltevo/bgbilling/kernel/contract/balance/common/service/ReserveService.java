/*
 * Declares web-service operations for reserved contract funds: listing a contract's reserves over
 * a period with a members selector, listing reserve types, and saving or closing a single reserve.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.model.Period;

/**
 * Резервы средств договоров.
 */
@WebService
public interface ReserveService
{
    List<Reserve> reserveList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
                               @WebParam(name = "members") int members )
        throws BGException;

    /**
     * used narrows the returned reserve types; the exact filter is applied by the implementation.
     */
    List<ReserveType> reserveTypeList( @WebParam(name = "used") boolean used )
        throws BGException;

    void updateReserve( @WebParam(name = "reserve") Reserve reserve )
        throws BGException;

    /**
     * Closing addresses a reserve by its own code, without the contract code.
     */
    void closeReserve( @WebParam(name = "reserveId") int reserveId )
        throws BGException;
}
