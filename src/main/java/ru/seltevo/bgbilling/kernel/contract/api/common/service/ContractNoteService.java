/*
 * Web service for notes of a contract: list, read one, save and delete. Every call names the
 * contract id together with the note id or the note object.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;

@WebService
public interface ContractNoteService
{
    List<ContractNote> contractNoteList( @WebParam(name = "contractId") int contractId, @WebParam(name = "customer") boolean customer )
        throws BGException;

    /**
     * Delete and get take the note id under different wire names, id and contractNoteId, so
     * clients must use each name exactly as declared.
     */
    void contractNoteDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
        throws BGException;

    int contractNoteUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractNote") ContractNote contractNote )
        throws BGException;

    ContractNote contractNoteGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractNoteId") int contractNoteId )
        throws BGException;
}
