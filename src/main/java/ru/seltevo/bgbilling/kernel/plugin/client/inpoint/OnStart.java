package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Точка вызова плагина клиента: плагин включён.
 */
public interface OnStart
{
	/**
	 * An implementation is found by this interface's full name in an invokeable element.
	 */
	public void onStart();
}
