/*
 * Changes the period of one or more number resources, given as an ids string. The change is
 * refused when any usage of any listed resource would fall outside the new period from date1 to
 * date2.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResource;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceDao;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceUseDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionNumberResourcePeriodChange extends ActionBase {

	public void doAction() throws Exception {
		String ids = getParameter("ids");
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		// Only mid and ids are validated here. Both dates go to the DAO calls exactly as
		// converted.
		if (mid > 0 && ! Utils.isBlankString(ids)) {
			VoiceNumberResourceDao resourceManager = new VoiceNumberResourceDao(con, mid);
			VoiceNumberResourceUseDao resourceUseManager = new VoiceNumberResourceUseDao(con, mid);
			List<NumberResource> resourceList = resourceManager.getResourceListByIds(ids);
			// Every resource is checked before updateResourcePeriod runs. The first one whose
			// usages fall outside the period aborts the action with a message naming its number,
			// so no period is changed.
			for (NumberResource res : resourceList) {
				if (resourceUseManager.checkResourceOutRange(res.getId(), date1, date2))
					throw new BGMessageException("Использования ресурса " + res.getNumber() + " выходят за его период!");
			}
			resourceManager.updateResourcePeriod(ids, date1, date2);
		} else
			throw new BGIllegalArgumentException();
	}
}
