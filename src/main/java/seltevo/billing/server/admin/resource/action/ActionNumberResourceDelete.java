/*
 * Deletes a number resource by its id, but only if it has never been used.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceDao;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceUseDao;
import ru.seltevo.common.Utils;

public class ActionNumberResourceDelete extends ActionBase {

	public void doAction() throws Exception {
		String id = getParameter("id");
		if (! Utils.isBlankString(id) && mid > 0) {
			// The usage check runs before deleteResource, so a used resource is rejected with a
			// message and nothing is deleted. The id goes to both DAOs as the raw string
			// parameter.
			boolean wasUsed = new VoiceNumberResourceUseDao(con, mid).wasResourceUsed(id);
			if (wasUsed) // ресурс был использован
				throw new BGMessageException("Ресурс был использован, можно удалить только после удаления использований");
			new VoiceNumberResourceDao(con, mid).deleteResource(id);
		} else
			throw new BGIllegalArgumentException();
	}
}
