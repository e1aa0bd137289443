/*
 * Handles a request to import geographic codes for module mid: it reads the text data, an optional
 * prefix and add/update flags, checks them, and passes them with the module's compact setting to
 * GeographicCodeManager.importFromFile.
 */
package seltevo.billing.server.tariff.voice.action;

import seltevo.billing.server.tariff.voice.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.GeographicCodeManager;
import ru.seltevo.bgbilling.modules.voice.server.bean.enums.ModuleSetupKeys;

/**
 * Импорта префиксов из файла.
 * 
 * 
 */
public class ActionGeographicCodeImport
    extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		final String data = getParameter("data");
		// Each flag is on only when its parameter equals exactly 1; an absent parameter counts as
		// 0.
		final boolean addNew = getIntParameter("add", 0) == 1;
		final boolean updateExist = getIntParameter("update", 0) == 1;
		// A module id that is not positive, or a missing data parameter, stops the import with
		// BGIllegalArgumentException before anything is written.
		if(mid <= 0 || data==null || data.trim().length() < 0)
			throw new BGIllegalArgumentException();

		final String prefix = getParameter("prefix", "");

		final boolean compact = moduleSetup.getBoolean(ModuleSetupKeys.GEOCODE_IMPORT_COMPACT);

		new GeographicCodeManager(con, mid).importFromFile(data, prefix, addNew, updateExist, compact);
	}
}
