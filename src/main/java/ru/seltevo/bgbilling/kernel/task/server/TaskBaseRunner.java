/*
 * Runs a package task: its dependent tasks run one after another in list order, on the calling
 * thread. Each task is created through its no-argument constructor. It is given the package's
 * time, its own module id and parameters, and the package's setup and id, then started. Tasks with
 * status DISABLE are skipped. The first exception stops the remaining tasks and is logged.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TaskBaseRunner extends RunTask
{
	private Date dt = null;

	private int taskId = 0;

	private String comment = null;

	private List<DependentTask> dependentTasks;

	public TaskBaseRunner(final PackageTaskData task, final Date dt) throws Exception
	{
		super();

		this.dt = dt;
		this.taskId = task.getId();
		this.comment = task.getComment();
		this.dependentTasks = task.getDependentTasks();
	}

	@Override
	public String getDescription()
	{
		// Without a comment the description is built from the id and task count, for example
		// "Пакетное задание ID#7 (Задач: 3)".
		return Utils.notBlankString(comment) ? comment : "Пакетное задание ID#" + taskId + " (Задач: " + dependentTasks.size() + ")";
	}

	@Override
	public void executeTask()
	{
		try
		{
			if (Utils.notEmptyCollection(dependentTasks))
				for (final DependentTask dependentTask : dependentTasks)
				{
					// A class that is missing or is not a TaskBase throws here, which ends the
					// whole loop through the catch below.
					final TaskBase task = (TaskBase) Class.forName(dependentTask.getClassName()).getConstructor().newInstance();

					if ((task != null) && !TaskStatus.DISABLE.equals(dependentTask.getTaskStatus()))
					{
						// Each task gets its own calendar set to the package time, so one task
						// cannot shift another's operating time.
						final Calendar time = new GregorianCalendar();
						time.setTime(dt);

						task.setExecutingTime(time);
						// Set before initTask, so a "mid" in the task's own parameters does not
						// replace it.
						task.setModuleId(dependentTask.getModuleId());
						// The dependent task runs under the package id, so its table counter and
						// log entry are recorded against the package.
						task.initTask(setup, taskId, dependentTask.getParams());

						final long start = System.currentTimeMillis();

						getLogger().info("start task id => {} at time {}", taskId, TimeUtils.format(dt, "dd.MM.yyyy HH"));

						task.startTask();

						final long end = System.currentTimeMillis();

						// Milliseconds are turned into seconds before formatting; for example,
						// 125000 ms gives 125.
						getLogger().info("task time: {}", TimeUtils.formatDeltaTime((end - start) / 1000));
					}
				}
		}
		catch (final Exception ex)
		{
			logError(ex);
		}
	}

	@Override
	public String toString()
	{
		return "Task ID#" + taskId + " "  + comment;
	}
}
