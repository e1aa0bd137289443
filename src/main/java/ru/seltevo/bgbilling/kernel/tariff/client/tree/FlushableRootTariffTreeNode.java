package ru.seltevo.bgbilling.kernel.tariff.client.tree;

/**
 * Корень поддерева модуля, который после изменений оповещает сервер (MtreeModified), чтобы
 * серверные приложения перечитали дерево.
 */
public class FlushableRootTariffTreeNode
	extends ModuleRootTariffTreeNode
{
	private boolean needFlush;

	public boolean isNeedFlush()
	{
		return needFlush;
	}

	public void markNeedFlush()
	{
		needFlush = true;
	}

	/**
	 * Notifies the server for this module tree id, then clears the flag. If the call throws, the
	 * flag stays set.
	 */
	public void flush()
	{
		tree.mtreeChanged( getMTreeId() );
		needFlush = false;
	}
}
