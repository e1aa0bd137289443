/*
 * Holds one schedule entry, with month, day, weekday, hour and minute values, and runs its
 * dependent tasks. canWork tests a moment against these values. init turns each enabled
 * DependentTask into a TaskBase by reflection and fills tasksForRun. run then executes that list
 * in order on the calling thread, so init must come before run.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TaskData
    extends PackageTaskData
	implements Runnable
{
	private List<TaskBase> tasksForRun;

	public TaskData( int month, int day, int dayOfWeek, int hour, long min )
	{
		this.tasksForRun = new LinkedList<>();

		setMonth( month );
		setDay( day );
		setDayOfWeek( dayOfWeek );
		setHour( hour );
		setMin( min );
	}

	public void init( Calendar time, Setup setup )
	{
		try
		{
			// Clearing first means a repeated init replaces the earlier instances instead of
			// adding to them.
			tasksForRun.clear();
			if( getDependentTasks() != null )
			{
				for( DependentTask dependentTask : getDependentTasks() )
				{
					if( TaskStatus.DISABLE.equals( dependentTask.getTaskStatus() ) )
						continue;

					try
					{
						// The class needs a public no-argument constructor; a failure for one
						// class is logged, and the other tasks still load.
						TaskBase task = (TaskBase) Class.forName( dependentTask.getClassName() ).getConstructor().newInstance();

						if ( task != null )
						{
							// A dependent priority of 0 falls back to this entry's own priority.
							task.setExecutingTime( time )
							.setModuleId( dependentTask.getModuleId() )
							.setPriority( dependentTask.getPriority() == 0 ? getPriority() : dependentTask.getPriority() )
							.initTask( setup, getId(), dependentTask.getParams() );

							tasksForRun.add( task );
						}
					}
					catch( Exception | LinkageError ex )
					{
						new BGLogger().getLogger().error( "Error init task #" + getId() + " (" + getComment() + "), class " + dependentTask.getClassName(), ex );
					}
				}
			}
		}
		catch( Exception ex )
		{
			new BGLogger().getLogger().error( "Error init task #" + getId() + " (" + getComment() + ")", ex );
		}
	}

	@Override
	public void run()
	{
		for( TaskBase task : tasksForRun )
		{
			int priority = task.getPriority();
			// Priorities outside 1..10 become 5, because Thread.setPriority rejects them;
			// afterwards the thread keeps the last task's priority.
			if ( priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY )
				priority = Thread.NORM_PRIORITY;
			Thread.currentThread().setPriority( priority );
			task.run();
		}
	}

	public boolean canWork( Calendar time )
	{
		// A min of 0 accepts any minute; otherwise the current minute's bit must be set, e.g.
		// minute 15 needs bit 1L<<15 (32768).
		return TimeUtils.checkMasks( time, getHour(), getDayOfWeek(), getMonth(), getDay() ) &&
			( getMin() == 0 || ( (getMin() & (1L << time.get( Calendar.MINUTE ))) > 0 ) );
	}

	public TaskData setDependentTasks( List<DependentTask> dependentTasks )
	{
		// A null or empty list leaves the current dependent tasks as they were; otherwise the
		// tasks are copied into a new ArrayList.
		if( Utils.notEmptyCollection( dependentTasks ) )
		{
			super.setDependentTasks( new ArrayList<>() );
			super.getDependentTasks().addAll( dependentTasks );
		}
		return this;
	}

	public TaskData setId( int id )
	{
		super.setId( id );
		return this;
	}
}
