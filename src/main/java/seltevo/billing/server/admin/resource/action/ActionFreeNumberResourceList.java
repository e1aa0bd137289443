/*
 * Lists the numbers that are free on a given date in one category, optionally narrowed to a number
 * range. Each number becomes an item of a "list" element under the root node.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResource;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceDao;
import ru.seltevo.common.TimeUtils;

public class ActionFreeNumberResourceList extends ActionBase {
	public void doAction() throws Exception {
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
		int categoryId = getIntParameter("category_id", 0);
		// Category 0 passes this check but a negative one fails. A missing date or a non-positive
		// mid also fails, and any failure throws BGIllegalArgumentException.
		if (mid > 0 && date != null && categoryId >= 0) {
			Element list = createElement(rootNode, "list");
			for (NumberResource res : new VoiceNumberResourceDao(con, mid).getFreeNumberList(categoryId, date, fromNumber, toNumber, false)) {
				// The number is passed as both the value and the title of the item.
				addListItem(list, res.getNumber(), res.getNumber());
			}
		} else
			throw new BGIllegalArgumentException();
	}
}
