/*
 * Decides whether the module or plugin that a scheduler task belongs to is still present. When the
 * caller passes id -1, the method first works out the owner: a kernel task, then a plugin UID from
 * TaskCache, and finally a "mid=" line in the task parameters. It then checks the plugin manager
 * or the module cache. Any exception is logged and gives false.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.common.Utils;

public class SchedulerUtils
{
	public static final boolean checkExistModule(boolean isPlugin, int id, String className, String taskParams)
	{
		boolean result = true;

		try
		{
			// The id is only worked out here, when the caller passed -1; any other id is used as
			// given together with the caller's isPlugin flag.
			if(id == -1)
			{
				// проверяем задачу на кернельность
				String moduleId = TaskCache.getInstance().isKernelTask(className) ? "0" : null;
                // For a kernel task moduleId is "0" but id stays -1, so both later lookups are
                // skipped and the result is true.
                if(Utils.isBlankString(moduleId))
                {
                	// проверим, не плагин ли это
                	moduleId = TaskCache.getInstance().getPluginUid(className);
                	isPlugin = Utils.notBlankString(moduleId);
                	if(isPlugin)
                		id = Utils.parseInt(moduleId.substring(1));
                }
                if(Utils.isBlankString(moduleId))
                {
                	// ни ядро, ни плагин - ищем mid в параметрах задачи
                	String[] params = taskParams.split("\n");
        			for(String param : params)
        			{
        				if(param.startsWith("mid="))
        				{
        					// The first "mid=" line wins; for example "mid=12" sets id to 12, and
        					// a value that is not a number leaves -1.
        					id = Utils.parseInt(param.split("=")[1], -1);
        					break;
        				}
        			}
                }
			}
			if(isPlugin)
			{
				if(BGPluginManagerServer.getManager().getPluginByUID(id) == null)
					result = false;
			}
			else
			{
				// Ids 0 and -1 never fail this check, so kernel tasks and tasks whose owner could
				// not be resolved count as existing.
				if(id > 0 && ModuleCache.getInstance().getModule(id) == null)
					result = false;
			}
		}
		catch(Exception ex)
		{
			BGLogger.error(ex);
			result = false;
		}

		return result;
	}
}
