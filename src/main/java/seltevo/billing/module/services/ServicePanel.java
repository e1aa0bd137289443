package seltevo.billing.module.services;

import java.awt.GridBagLayout;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.ClientContext;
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
	 * Панель для договора contractId и модуля moduleId (модуль - из текущего контекста клиента).
	 */
	public void init( int contractId, int moduleId )
	{
		ClientContext current = ClientContext.get();
		// Without a client context the panel keeps its own module value.
		init( current != null ? current.getModule() : module, moduleId );
		setContractId( contractId );
	}

	/**
	 * То же для услуги serviceId договора.
	 */
	public void init( int contractId, int moduleId, int serviceId )
	{
		init( contractId, moduleId );
		setId( serviceId );
	}

	/**
	 * Модуль работает с разрешенными услугами договора.
	 */
	public boolean isAllowedServiceAvaliable()
	{
		// Subclasses that handle allowed services override this to return true.
		return false;
	}

	/**
	 * Поддерживает ли панель свойств класса clazz разрешенные услуги.
	 */
	public static boolean isAllowedServiceAvaliable( Class<?> clazz )
	{
		try
		{
			// Builds a throwaway instance through the public no-argument constructor; a class
			// without one, or whose constructor throws, counts as not supporting.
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
