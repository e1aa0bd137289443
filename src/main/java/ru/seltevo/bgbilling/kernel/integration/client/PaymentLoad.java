package ru.seltevo.bgbilling.kernel.integration.client;

/**
 * Реестры платежей: загрузка по шаблону, проведение, откат и удаление.
 */
public class PaymentLoad
	extends RegistryLoad
{
	public PaymentLoad()
	{
		// init runs only after the RegistryLoad constructor has received the type and title.
		super( PAYMENT, "Платежи" );
		init();
	}
}
