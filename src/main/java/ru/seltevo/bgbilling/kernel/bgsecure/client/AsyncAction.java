/*
 * Runs a panel action in two phases through a SwingWorker: subclasses fetch data off the UI thread
 * in doInBackground and apply it in done(T) on the Swing thread. The running flag blocks a new run
 * while one is in flight, and errors from either phase end in an error dialog instead of
 * propagating.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Действие панели, которое получает данные в фоне (doInBackground) и показывает их в потоке
 * интерфейса (done); пока данные грузятся, повторный запуск не выполняется.
 */
public abstract class AsyncAction<T>
	extends AbstractBGUPanel.DefaultAction
{
	/**
	 * Set on the event thread when a run starts and cleared in the worker's done; volatile keeps
	 * the value visible across threads.
	 */
	private volatile boolean running = false;

	public AsyncAction( JComponent panel, String name, String title )
	{
		super( panel, name, title );
	}

	protected abstract T doInBackground()
		throws Exception;

	protected abstract void done( T result )
		throws Exception;

	@Override
	public void actionPerformedImpl( ActionEvent e )
	{
		// A click while a previous run is still loading is ignored, not queued.
		if( running )
		{
			return;
		}
		running = true;
		new SwingWorker<T, Void>()
		{
			@Override
			protected T doInBackground()
				throws Exception
			{
				return AsyncAction.this.doInBackground();
			}

			@Override
			protected void done()
			{
				// Cleared before the result is handled, so even when done(T) throws, the action
				// can be started again.
				running = false;
				try
				{
					AsyncAction.this.done( get() );
				}
				catch( ExecutionException ex )
				{
					// get() wraps an exception from doInBackground in ExecutionException; the
					// cause is shown, so the user sees the original error.
					ClientUtils.showErrorMessageDialog( ex.getCause() );
				}
				catch( Exception ex )
				{
					ClientUtils.showErrorMessageDialog( ex );
				}
			}
		}.execute();
	}
}
