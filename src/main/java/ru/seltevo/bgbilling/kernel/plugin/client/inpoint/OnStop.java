package ru.seltevo.bgbilling.kernel.plugin.client.inpoint;

/**
 * Точка вызова плагина клиента: плагин выключен.
 */
public interface OnStop
{
	/**
	 * An implementation is found by this interface's full name in an invokeable element.
	 */
	public void onStop();
}
