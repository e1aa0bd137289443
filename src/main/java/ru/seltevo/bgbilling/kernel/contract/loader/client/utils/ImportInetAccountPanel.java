/*
 * Inet variant of the module account import: it fixes the title, the module name "inet", the combo
 * label, the record format and the server utility class.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

/**
 * Импорт сервисов модуля Inet договоров.
 */
public class ImportInetAccountPanel extends ImportModuleAccountPanel
{
	public static final String TITLE = "Импорт сервисов Inet";
	public static final String CARD_NAME = "importInetAccount";

	public ImportInetAccountPanel()
	{
		super(TITLE, "inet", "Модуль Inet:", "НОМЕР_ДОГОВОРА<TAB>КОД_ТИПА_СЕРВИСА<TAB>ЛОГИН<TAB>ПАРОЛЬ<TAB>ДАТА_НАЧАЛА",
			"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportInetServUtil");
	}
}
