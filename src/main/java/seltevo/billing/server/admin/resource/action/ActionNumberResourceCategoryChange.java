/*
 * Reuses the shared category-change action for number resources by supplying a
 * VoiceNumberResourceDao built on the current connection and mid.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionResourceCategoryChange;

import ru.seltevo.bgbilling.modules.voice.server.dao.number.VoiceNumberResourceDao;

public class ActionNumberResourceCategoryChange extends ActionResourceCategoryChange {

	protected VoiceNumberResourceDao getResourceManager() {
		return new VoiceNumberResourceDao(con, mid);
	}
	
}
