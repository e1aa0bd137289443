/*
 * Adds number resources of one category, starting on a given date. The numbers text is parsed into
 * a list, and every number is checked against existing resources for an overlap on that date. The
 * numbers are saved only if none of them overlaps.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResource;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionNumberResourceAdd extends ActionBase {

	@Override
	public void doAction() throws Exception {
		int category = getIntParameter("category_id", 0);
		String numbers = getParameter("numbers");
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		if (mid > 0 && category >= 0 && ! Utils.isBlankString(numbers) && date != null) {
			List<String> numberList = parseNumberResources(numbers);
			// When parseNumberResources returns null, the action ends without saving anything and
			// without raising an error.
			if (numberList != null) {
				VoiceNumberResourceDao resourceManager = new VoiceNumberResourceDao(con, mid);
				Map<String, List<NumberResource>> resourceMap = resourceManager.getNumberResourceMap();
				for (String number : numberList) {
					List<NumberResource> existResource = resourceMap.get(number);
					if (existResource != null)
						for (NumberResource res : existResource) {
							// A number clashes when the requested date falls inside the period of
							// any existing resource with that number. One clash aborts the whole
							// batch, and because checking and saving are separate loops, nothing
							// has been written by then.
							if (TimeUtils.dateInRange(date, TimeUtils.convertDateToCalendar(res.getDateFrom()), TimeUtils.convertDateToCalendar(res.getDateTo())))
								throw new BGMessageException("Номер " + number + " уже существует на указанную дату");
						}
				}
				for (String number : numberList) {
					NumberResource resource = new NumberResource();
					resource.setCategoryId(category);
					// Only the start date is set, so this code leaves the end date of the new
					// resource unset.
					resource.setDateFrom(TimeUtils.convertCalendarToDate(date));
					resource.setNumber(number);
					resourceManager.updateResource(resource);
				}
			}
		} else
			throw new BGIllegalArgumentException();
	}
}
