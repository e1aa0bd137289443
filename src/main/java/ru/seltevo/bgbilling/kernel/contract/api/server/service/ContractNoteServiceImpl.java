/*
 * Lists, reads, deletes and saves notes attached to contracts through a ContractNoteDao built on
 * the service connection in init. Delete, get and update each compare the stored note's contract
 * with the given contractId before they act, so a note id that belongs to another contract is
 * refused.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService")
public class ContractNoteServiceImpl
    extends AbstractService
    implements ContractNoteService
{
	private ContractNoteDao contractNoteDao;

	@PostConstruct
	void init()
	{
		contractNoteDao = new ContractNoteDao( getConnection() );
	}

    @Override
	public List<ContractNote> contractNoteList( int contractId, boolean customer )
		throws BGException
	{
        return tryReturn(() -> {
            return contractNoteDao.list(contractId, customer);
        });
	}

    @Override
	public void contractNoteDelete( int contractId, int id )
		throws BGException
	{
        tryCall(() -> {
            ContractNote cn = contractNoteDao.get( id );
            // A missing note also throws, so deleting an id that does not exist fails instead of
            // doing nothing.
            if( cn != null && cn.getContractId() == contractId ) {
                contractNoteDao.delete( id );
            } else
                throw new BGIllegalArgumentException();
        });
	}

    @Override
	public int contractNoteUpdate( int contractId, ContractNote contractNote )
		throws BGException
	{
		// These checks run before tryReturn, so they throw BGIllegalArgumentException directly,
		// before any DAO call.
		if( contractNote == null )
			throw new BGIllegalArgumentException( "contractNotification" );

		// The note must name a positive contract that equals the contractId argument. For example,
		// a note with contract 5 sent for contractId 7 is refused.
		if( contractNote.getContractId() <= 0 || contractNote.getContractId() != contractId )
			throw new BGIllegalArgumentException( "contractId" );

		return tryReturn(()->{
			// The author is always set to the calling user, replacing whatever userId the client
			// sent.
			contractNote.setUserId( userId );
			// Only ids above zero are checked against storage. If no note is stored under that id,
			// the check passes and the update goes ahead.
			if( contractNote.getId() > 0 )
			{
				ContractNote stored = contractNoteDao.get( contractNote.getId() );
				if( stored != null && stored.getContractId() != contractId )
					throw new BGIllegalArgumentException();
			}
			contractNoteDao.update( contractNote );
			// Returns the note's id as read after the DAO call.
			return contractNote.getId();
		});
	}

    @Override
	public ContractNote contractNoteGet( int contractId, int contractNoteId )
		throws BGException
	{
        return tryReturn(()->{
            ContractNote cn = contractNoteDao.get( contractNoteId );
            // A note that does not exist gives null, while a note on another contract throws.
            if( cn != null && cn.getContractId() != contractId )
                throw new BGIllegalArgumentException();
            return cn;
        });
	}
}
