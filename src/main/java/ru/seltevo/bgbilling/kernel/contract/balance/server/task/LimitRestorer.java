/*
 * Scheduled task that restores contract credit limits: over one pooled connection it prepares the
 * restore work for the task's operating time and then runs it, storing any failure in error.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;

/**
 * Задача восстановления лимитов
 */
public class LimitRestorer extends TaskBase
{
	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача восстановления лимитов";
	}

	@Override
	protected boolean initTask()
	{
		return true;
	}

	@Override
	protected void executeTask()
	{
		try(Connection con = setup.getDBConnectionFromPool())
		{
			LimitManager limitManager = new LimitManager(con);

			limitManager.initRestoreLimitTask(getOperatingTime());
			// The run gets its own copy of the operating time, so changes to that Calendar stay
			// out of the task. It also gets a label made of the description plus the current
			// thread id.
			limitManager.executeRestoreLimitTask((Calendar) getOperatingTime().clone(), getDescription() + " [threadId:" + Thread.currentThread().threadId() + "]");
		}
		catch (Exception ex)
		{
			logError(ex);
			error = ex;
		}
	}
}
