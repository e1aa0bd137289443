/*
 * Configures the shared module-account import panel for TV: the title, the module name "tv", the
 * combo label, the expected tab-separated line format and the server-side handler class.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

/**
 * Импорт аккаунтов модуля TV договоров.
 */
public class ImportTvAccountPanel extends ImportModuleAccountPanel
{
	public static final String TITLE = "Импорт аккаунтов TV";
	public static final String CARD_NAME = "importTvAccount";

	public ImportTvAccountPanel()
	{
		super(TITLE, "tv", "Модуль TV:", "НОМЕР_ДОГОВОРА<TAB>ЛОГИН<TAB>ПАРОЛЬ<TAB>ДАТА_НАЧАЛА",
			"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportTvAccountUtil");
	}
}
