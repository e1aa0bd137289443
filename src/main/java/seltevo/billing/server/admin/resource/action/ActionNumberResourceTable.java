/*
 * Builds a table of number resources in one category, chosen by a status keyword and optionally
 * narrowed to a number range. Each resource becomes one row under the table's data element.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResource;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionNumberResourceTable extends ActionBase {

	public void doAction() throws Exception {
		// A missing category_id defaults to -1, which fails the check below, so a category must be
		// given; 0 is allowed.
		int categoryId = getIntParameter("category_id", -1);
		Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
		String status = getParameter("status");
		String fromNumber = getParameter("from_number");
		String toNumber = getParameter("to_number");
		if (categoryId >= 0 && mid > 0 && ! Utils.isBlankString(status)) {
			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");
			VoiceNumberResourceDao resourceManager = new VoiceNumberResourceDao(con, mid);
			List<NumberResource> resourceList = null;
			// The status keyword selects the DAO query. "free" and "busy" call their list methods
			// with false, and the "_reserve" variants pass true. "lastuse" passes the current
			// time, with onDate as the last argument. "reserved" has its own query. Any other
			// non-blank value lists every resource of the category in the range, with no date.
			if (status.equals("free"))
				resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, false);
			else if (status.equals("busy"))
				resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, false);
			else if (status.equals("free_reserve"))
				resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, true);
			else if (status.equals("busy_reserve"))
				resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, true);
			else if (status.equals("lastuse"))
				resourceList = resourceManager.getLastUseNumberList(categoryId, new GregorianCalendar(), fromNumber, toNumber, onDate);
			else if (status.equals("reserved"))
				resourceList = resourceManager.getReservedNumberList(categoryId, onDate, fromNumber, toNumber);
			else
				resourceList = resourceManager.getResourceList(categoryId, fromNumber, toNumber);
			for (NumberResource resource : resourceList) {
				Element row = createElement(data, "row");
				// Each row carries the formatted period, number, id, contract title and comment,
				// reserve date and reserve comment.
				row.setAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
				row.setAttribute("number", resource.getNumber());
				row.setAttribute("id", String.valueOf(resource.getId()));
				row.setAttribute("title", resource.getContractTitle());
				row.setAttribute("comment", resource.getContractComment());
				row.setAttribute("dateReserve", TimeUtils.formatDate(resource.getDateReserve()));
				row.setAttribute("reserveComment", resource.getReserveComment());
			}
		} else 
			throw new BGIllegalArgumentException(); 
	}
}
