/*
 * SOAP contract for contract cards. It lists the cards of a contract, exports one card as a
 * FileDto, and returns two strings: one keyed by contract, card key and content type, the other by
 * a type name.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dto.FileDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;

@WebService
public interface ContractCardService
{
    List<ContractCard> contractCardList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    FileDto contractCardExport( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractCardId") String contractCardId )
        throws BGException;

    String contractCardXml( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractCardKey") String contractCardKey, @WebParam(name = "contentType") String contentType )
        throws BGException;

    String contractCardXsl( @WebParam(name = "type") String type )
        throws BGException;
}
