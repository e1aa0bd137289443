/*
 * Exposes the scheduler as a web service. It lists, saves and deletes scheduled task definitions,
 * queues a task for an immediate run, and reads running, periodic and logged tasks. Most DAO work
 * goes through getSchedulerDao on the service connection, while queueing and counting active tasks
 * use RunTaskDataManager. Each save or delete publishes a ScheduledTaskReloadEvent after the DAO
 * call. Module and plugin choices are built from ModuleCache, the plugin manager and TaskCache,
 * with plugins keyed as "p" plus their UID so both kinds share one string key space.
 */
package ru.seltevo.bgbilling.kernel.task.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.TaskBaseRunner;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService")
public class SchedulerServiceImpl
	extends AbstractService
	implements SchedulerService
{
	/**
	 * Filled in by getSchedulerDao, so read it through that method, since it may still be null
	 * here.
	 */
	private SchedulerDao schedulerDao;

	@Override
	public List<PackageTaskData> packageTaskDataList(int componentId, boolean plugin) throws BGException
	{
		return tryReturn( () ->
		{
			List<PackageTaskData> packageTaskDataList = getSchedulerDao().getPackageTasks(componentId, plugin);
			// Sets the display name of each dependent task from its plugin flag and module ID
			// through getModuleName before the list is returned.
			packageTaskDataList.forEach(ptd -> ptd.getDependentTasks().forEach(t -> t.setModuleName(getModuleName(t.isPlugin(), t.getModuleId()))));
			return packageTaskDataList;
		});
	}

	@Override
	public List<IdTitle> getSchedulerTasks() throws BGException
	{
		return tryReturn( () ->
		{
			return getSchedulerDao().getTaskList();
		});
	}

	/**
	 * Resolves a display name. A plugin UID gives the plugin's name, or a fallback text holding
	 * the ID. ID 0 is the kernel, and a positive ID is looked up in ModuleCache. For example, ID 7
	 * missing from the cache logs an error and returns "??? [ID#7]", while ID -3 returns an empty
	 * string.
	 */
	private String getModuleName(boolean isPlugin, int id)
	{
		if (isPlugin)
		{
			return BGPluginManagerServer.getManager().optPluginByUID(id)
				.map(BGPluginServer::getName)
				.orElse("Плагин ID#" + id + " (не доступен)");
		}

		if (id == 0)
		{
			return "Ядро";
		}
		else if (id > 0)
		{
			final BGModule bgModule = ModuleCache.getInstance().getModule(id);
			if (bgModule != null)
			{
				return bgModule.getTitle();
			}
			else
			{
				getLogger().error("Module not found in ModuleCache for ID#{}", id);
			}
		}

		return id < 0 ? "" : "??? [ID#" + id + "]";
	}

	@Override
	public List<KeyValue> getModuleAndPluginList() throws BGException
	{
		return tryReturn( () ->
		{
			List<KeyValue> modulesList = new ArrayList<KeyValue>();
			// The first three entries are fixed: -2 for no choice, 0 for the kernel and -1 as the
			// heading above the modules. The same -1 key is reused for the plugins heading below,
			// so keys in this list are not unique.
			modulesList.add(new KeyValue("-2", "Не выбрано"));
			modulesList.add(new KeyValue("0", "Ядро"));
			modulesList.add(new KeyValue("-1", "Модули"));
			Collection<BGModule> modules = ModuleCache.getInstance().getModulesList();
			for (BGModule module : modules)
			{
				// Only modules with at least one task in TaskCache are listed, and the cache is
				// keyed by the module ID as a string, so module 3 is looked up as "3".
				Map<String, String> tasks = TaskCache.getInstance().getModuleTasks(String.valueOf(module.getId()));
				if (tasks != null && !tasks.isEmpty())
				{
					modulesList.add(new KeyValue(String.valueOf(module.getId()), module.getTitle()));
				}
			}
			modulesList.add(new KeyValue("-1", "Плагины"));
			Set<String> pluginKeySet = BGPluginManagerServer.getManager().getPluginsMap().keySet();
			for (String pluginName : pluginKeySet)
			{
				BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(pluginName);
				// Plugins use "p" plus their UID, so UID 12 becomes "p12". This key is used both
				// for the TaskCache lookup and for the returned entry, the same key
				// getAvailableSchedulerTasks passes to TaskCache.
				Map<String, String> tasks = TaskCache.getInstance().getModuleTasks("p" + plugin.getPluginUID());
				if (tasks != null && !tasks.isEmpty())
				{
					modulesList.add(new KeyValue("p" + plugin.getPluginUID(), plugin.getName()));
				}
			}
			return modulesList;
		});
	}

	@Override
	public List<KeyValue> getAvailableSchedulerTasks(String moduleId) throws BGException
	{
		return tryReturn( () ->
		{
			List<KeyValue> availableTasksList = new ArrayList<KeyValue>();
			// moduleId uses the key format built by getModuleAndPluginList. An unknown or taskless
			// ID yields an empty list, not null, and each entry pairs a task key with its title.
			Map<String, String> availableTasks = TaskCache.getInstance().getModuleTasks(moduleId);
			if (availableTasks != null && availableTasks.size() > 0)
			{
				for (String key : availableTasks.keySet())
				{
					availableTasksList.add(new KeyValue(key, availableTasks.get(key)));
				}
			}
			return availableTasksList;
		});
	}

	@Override
	public int getActiveTaskCount() throws BGException
	{
		return new RunTaskDataManager(getConnection()).getTaskCount();
	}

	@Override
	public void updateTask(final PackageTaskData taskData) throws BGException
	{
		tryCall(() -> {
			// An ID above zero updates an existing task, while zero or a negative ID inserts a new
			// one.
			if (taskData.getId() > 0)
			{
				getSchedulerDao().updateTask(taskData);
			}
			else
			{
				getSchedulerDao().addTask(taskData);
			}
			// Published only after the DAO write returns, so listeners reload the scheduled tasks
			// with the change in place.
			EventProcessor.getInstance().publish(new ScheduledTaskReloadEvent());
		});
	}

	@Override
	public void deleteTask(int taskId) throws BGException
	{
		tryCall(() -> {
			getSchedulerDao().deleteTask(taskId);
			getSchedulerDao().deleteTaskLog();
			EventProcessor.getInstance().publish(new ScheduledTaskReloadEvent());
		});
	}

	@Override
	public void immediateRun(PackageTaskData taskData) throws BGException
	{
		// Leaves the schedule untouched and queues the task to run now through addTaskToTable.
		addTaskToTable(taskData);
	}

	private void addTaskToTable(final PackageTaskData packageTaskData) throws BGException
	{
		tryCall(() -> {
			if (packageTaskData != null)
			{
				// Wraps the task in a TaskBaseRunner stamped with the current time and stores it
				// through RunTaskDataManager on the service connection.
				new RunTaskDataManager(getConnection()).addTask( new TaskBaseRunner(packageTaskData, new Date()));
			}
			else
			{
				// A null task is rejected with a message exception rather than silently queueing
				// nothing.
				throw new BGMessageException("Task is null!");
			}
		});
	}

	@Override
	public List<RunningTask> getRunningTaskList() throws BGException
	{
		return getSchedulerDao().getRunningTaskList();
	}

	@Override
	public List<PeriodicTask> getPeriodicTaskList() throws BGException
	{
		return getSchedulerDao().getPeriodicTaskList();
	}

	@Override
	public void deleteCurrentRunTask(int taskId) throws BGException
	{
		getSchedulerDao().deleteCurrentRunTask(taskId);
	}

	@Override
	public SearchResult<SchedulerTaskLog> getTaskLog(int currId, Period period, Page page) throws BGException
	{
		// The search result carries the period and page into the DAO, and an empty list is set
		// first so the result holds a non-null list before the DAO fills it.
		SearchResult<SchedulerTaskLog> logResultSearch = new SearchResult<SchedulerTaskLog>(period, page);
		logResultSearch.setList(new ArrayList<SchedulerTaskLog>());
		getSchedulerDao().getTaskLog(currId, logResultSearch);
		return logResultSearch;
	}

	@Override
	public String getTaskParameters(String className) throws BGException
	{
		return tryReturn( () ->
		{
			JSONArray array = new JSONArray();
			if (!Utils.isBlankString(className))
			{
				// The class must extend TaskBase and have a public no-argument constructor,
				// because a throwaway instance is created only to read its parameters. A blank
				// name or a class outside TaskBase returns "[]".
				Class<?> clazz = Class.forName(className);
				if (TaskBase.class.isAssignableFrom(clazz))
				{
					List<TaskParameter> taskParameterList = clazz.asSubclass(TaskBase.class)
						.getConstructor()
						.newInstance()
						.taskParameters();

					taskParameterList.forEach(tp ->
					{
						// Each parameter becomes an object with key, title and defaultValue.
						// org.json drops a key whose value is null, so a parameter without a
						// default comes out with no defaultValue.
						JSONObject json = new JSONObject()
							.put("key", tp.getKey())
							.put("title", tp.getTitle())
							.put("defaultValue", tp.getDefaultValue());

						array.put(json);
					});
				}
			}
			return array.toString();
		});
	}

	private SchedulerDao getSchedulerDao()
	{
		return Optional.ofNullable(schedulerDao)
			.orElse(schedulerDao = new SchedulerDao(getConnection()));
	}
}
