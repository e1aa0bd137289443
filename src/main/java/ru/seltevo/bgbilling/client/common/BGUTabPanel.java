/*
 * The tab form of BGUPanel. On the first ensureInitialized call it runs initActions and then
 * jbInit, and shows any jbInit error in a dialog rather than throwing it.
 */
package ru.seltevo.bgbilling.client.common;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Вкладка главного окна с действиями, как {@link BGUPanel}.
 */
public class BGUTabPanel
	extends AbstractTabPanel
{
	private boolean initialized = false;

	public BGUTabPanel()
	{
		super();
	}

	public BGUTabPanel( ClientContext context )
	{
		super( context );
	}

	public BGUTabPanel( ClientContext context, String tabId, String tabTitle )
	{
		super( context, tabId, tabTitle );
	}

	@Override
	protected void ensureInitialized()
	{
		if( initialized )
		{
			return;
		}
		// Marked before the hooks run, so re-entrant calls and a failed jbInit do not rebuild the
		// tab.
		initialized = true;
		initActions();
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	protected void jbInit()
		throws Exception
	{
	}

	protected void initActions()
	{
	}
}
