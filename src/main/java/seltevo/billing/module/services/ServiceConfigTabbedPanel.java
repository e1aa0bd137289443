package seltevo.billing.module.services;

import ru.seltevo.bgbilling.client.common.BGTabPanel;

/**
 * Вкладка настройки модуля (пункт меню модуля): модуль и код модуля задаются init(module, mid).
 */
public class ServiceConfigTabbedPanel
	extends BGTabPanel
{
	/**
	 * Module and module code are not set here; they come later through init(module, mid).
	 */
	public ServiceConfigTabbedPanel()
	{
		super();
	}
}
