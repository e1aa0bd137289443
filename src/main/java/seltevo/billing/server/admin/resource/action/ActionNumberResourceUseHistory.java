/*
 * Writes the usage history of one number resource as a table. Each usage becomes a row with its
 * contract id, contract title and comment, its period and its reserve date.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResourceUse;
import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceUseDao;
import ru.seltevo.common.TimeUtils;

public class ActionNumberResourceUseHistory extends ActionBase {
	public void doAction() throws Exception {
		int resourceId = getIntParameter("resource_id", 0);
		// resource_id defaults to 0, which fails this check. A positive id and a positive mid are
		// both required, otherwise BGIllegalArgumentException is thrown.
		if (mid > 0 && resourceId > 0) {
			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");
			List<NumberResourceUse> resourceUseList = new VoiceNumberResourceUseDao(con, mid).getResourceUse(resourceId);
			for (NumberResourceUse ruse : resourceUseList) {
				Element row = createElement(data, "row");
				row.setAttribute("cid", String.valueOf(ruse.getContractId()));
				row.setAttribute("contract", ruse.getContractTitle());
				row.setAttribute("contract_comment", ruse.getContractComment());
				// The period string is built from both the start and end dates by
				// TimeUtils.formatPeriod, while the reserve date alone goes through formatDate.
				row.setAttribute("period", TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
				row.setAttribute("reserve", TimeUtils.formatDate(ruse.getDateReserve()));
			}
		} else
			throw new BGIllegalArgumentException();
	}
}
