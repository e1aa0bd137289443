/*
 * Moves an object from the current contract to another contract and records the move as a note in
 * both contracts. The flow is: validate the ids, request an ObjectMoveEvent, load the object for
 * its title, move it with ObjectDao, then write one note in the source contract and one in the
 * target.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;

/**
 * Переносит объект в другой договор
 *
 */
public class ActionMoveObject extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		int objectId = getIntParameter("oid", -1);
		int contractIdTo = getIntParameter( "cid_to", -1 );
		// All three ids must be positive; any missing or non-positive value ends in
		// BGIllegalArgumentException without touching data.
		if(getContractId() > 0 && contractIdTo > 0 && objectId > 0)
		{
			try(ContractObjectDao contractObjectDao = new ContractObjectDao( con, userId))
			{
				ContractUtils cu = new ContractUtils(con);
				// The move event is requested before any database change is made. An exception
				// thrown here stops the action before the object is moved.
				EventProcessor.getInstance().request(new ObjectMoveEvent(userId, getContractId(), objectId, contractIdTo));
				// The object is read before the move so its title is available for the note text.
				// setContractId only changes the in-memory bean; the stored change is done by
				// moveObject.
				ContractObject object = contractObjectDao.get(objectId);
				object.setContractId( contractIdTo );

				new ObjectDao(con).moveObject(objectId, contractIdTo);
				// Both titles are read with the same flag, so the two contracts are named the same
				// way in the note.
				String contractFrom = cu.getContractTitle(getContractId(), true);
				String contractTo = cu.getContractTitle(contractIdTo, true);

				ContractNoteDao contractNoteDao = new ContractNoteDao(con);
				//добавляем примечание в договор, откуда переносится объект
				ContractNote contractNote = new ContractNote()
				.setTitle("Перенесен объект")
				.setComment("Объект " + object.getTitle() + " перенесен из договора " + contractFrom + " в договор " + contractTo)
				.setDateTime(LocalDateTime.now()).setContractId(getContractId());
				contractNoteDao.update(contractNote);

				//добавляем примечание в договор, КУДА переносится объект
				contractNote.setId(0);
				contractNote.setContractId(contractIdTo);
				contractNoteDao.update(contractNote);
			}
		}
		else
		{
			throw new BGIllegalArgumentException();
		}

	}

}
