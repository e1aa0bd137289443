package ru.seltevo.bgbilling.kernel.integration.client;

/**
 * Реестры расходов: загрузка по шаблону, проведение, откат и удаление.
 */
public class ChargeLoad
	extends RegistryLoad
{
	public ChargeLoad()
	{
		// init runs only after the RegistryLoad constructor has received the type and title.
		super( CHARGE, "Расходы" );
		init();
	}
}
