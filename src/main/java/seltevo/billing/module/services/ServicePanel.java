package seltevo.billing.module.services;

import java.awt.GridBagLayout;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;

/**
 * Панель свойств услуг модуля на договоре (модули наследуют её как ServicePropertiesPanel).
 */
public class ServicePanel
	extends BGPanel
{
	public ServicePanel()
	{
		super( new GridBagLayout() );
	}

	/**
	 * Модуль работает с разрешенными услугами договора.
	 */
	public boolean isAllowedServiceAvaliable()
	{
		return false;
	}

	/**
	 * Поддерживает ли панель свойств класса clazz разрешенные услуги.
	 */
	public static boolean isAllowedServiceAvaliable( Class<?> clazz )
	{
		try
		{
			Object panel = clazz.getConstructor().newInstance();
			return panel instanceof ServicePanel servicePanel && servicePanel.isAllowedServiceAvaliable();
		}
		catch( ReflectiveOperationException ex )
		{
			return false;
		}
	}

	/**
	 * Кнопки панели инструментов модуля; по умолчанию - добавить, изменить, удалить.
	 */
	public void initModuleToollBar( BGDialogToolBar toolBar )
	{
		toolBar.setToolBar( new String[] { "newItem", "editItem", "deleteItem" } );
	}
}
