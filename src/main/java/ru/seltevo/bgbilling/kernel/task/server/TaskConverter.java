/*
 * Standalone utility started through main. It points a Setup at "data", makes it global and
 * initialises the plugin manager, then reads every scheduled task together with its class row. For
 * each task that has a class, it writes class and module_id. The module id comes from "mid" in the
 * task's parameters, else "0" for the listed kernel classes, else "p" plus the UID of a plugin
 * whose TaskExecuter extension declares the class; otherwise an error is logged. Everything runs
 * in the constructor.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Pair;

/**
 * Скрипт для приведения в порядок таблицы scheduled_tasks.
 * Проставляет задачам class и module_id.
 */
public class TaskConverter extends BGLogger
{
	/**
	 * Class names joined by ";"; they are matched with contains, so a class name that is part of
	 * an entry also matches.
	 */
	private static String oldKernelTasks
						= "seltevo.billing.server.contract.CleanerContract;"
						+ "seltevo.billing.server.load.TaskGenerator;"
						+ "seltevo.billing.server.mail.MailSender;"
						+ "seltevo.billing.server.contract.LimitRestorer;"
						+ "seltevo.billing.server.mail.UserDispatchSender;"
						+ "seltevo.billing.server.script.TimerEventGenerate;"
						+ "seltevo.billing.server.contract.DebtMailSender;"
						+ "seltevo.billing.server.contract.ContractStatusSetter;"
						+ "seltevo.billing.server.admin.integration.PaymentLoader;"
						+ "ru.seltevo.bgbilling.kernel.task.server.Validator;"
						+ "seltevo.billing.server.script.global.bean.GlobalScriptTimer;"
						+ "ru.seltevo.bgbilling.kernel.task.server.TaskChekNewAddressCustom";

	public TaskConverter()
	{
		Setup setup = new Setup("data", "data");

		Setup.setSetup(setup);

        try (Connection con = setup.getDBConnectionFromPool())
        {
        	BGPluginManagerServer.getManager().init(con, "?");

        	getLogger().info("Получение текущего списка задач");

			// The LEFT JOIN keeps tasks without a class row; their class is null and they are
			// skipped below.
			String query = "SELECT st.id, st.class_id, sc.class, sc.title, st.params FROM scheduled_tasks st LEFT JOIN scheduled_class sc ON st.class_id=sc.id";

			// Keyed by task id, so each task keeps its own params.
			Map<Integer, Pair<String, String>> classMap = new HashMap<Integer, Pair<String, String>>();
			// Keyed by class, so tasks that share a class share one title in the log.
			Map<String, String> taskTitleMap = new HashMap<String, String>();
	    	try (PreparedStatement ps = con.prepareStatement(query))
	    	{
	    		try (ResultSet rs = ps.executeQuery())
	    		{
	                while(rs.next())
	                {
	                	int taskId = rs.getInt("st.id");
	                	String taskClass = rs.getString("sc.class");
	                	String taskTitle = rs.getString("sc.title");
	                	String params = rs.getString("st.params");

	                	Pair<String, String> pair = new Pair<String, String>(taskClass, params);
                		classMap.put(taskId, pair);
                		taskTitleMap.put(taskClass, taskTitle);
	                }

	                getLogger().info("Всего загружено " + classMap.size() + " задач");
	    		}
	    	}

	    	query = "UPDATE scheduled_tasks SET class=?, module_id=? WHERE id=?";
	    	try (PreparedStatement ps = con.prepareStatement(query))
	    	{
	    		getLogger().info("Обновление задач...");

	    		// HashMap order is unspecified, so tasks are updated in no particular order.
	    		for(int key : classMap.keySet())
	    		{
	    			String clazz = classMap.get(key).getFirst();
	    			if(Utils.notBlankString(clazz))
	    			{
	    				ps.setString(1, clazz);
	    				// Class and id are bound first; module_id is bound and the update executed
	    				// only when a module id was found.
	    				ps.setInt(3, key);

	    				String params = classMap.get(key).getSecond();
	    				String moduleId = null;

	    				if(params != null && params.contains("mid"))
	    				{
	    					// For example, params "x=1\nmid=12" give "12"; "mid=" with no digits
	    					// gives a blank value and falls through to the kernel check.
	    					Pattern pattern = Pattern.compile("mid=(\\d*)");
	    					Matcher matcher = pattern.matcher(params);

	    					if (matcher.find())
	    					{
		    					String singleParam = matcher.group();
		    					moduleId = singleParam.replace("mid=", "");
	    					}
	    				}

	    				if(Utils.isBlankString(moduleId))
	    				{
	    					if(oldKernelTasks.contains(clazz))
		    				{
		    					moduleId = "0";
		    				}
	    				}

	    				if(Utils.isBlankString(moduleId))
	    				{
		    				// проверим, возможно это плагин
							for(BGPlugInElement element : BGPluginManagerServer.getManager().getExtensions("ru.seltevo.bgbilling.kernel.task.server.TaskExecuter", false))
							{
								for(Element elem : XMLUtils.selectElements(element.getElement(), "//task"))
								{
									String pluginClazz = elem.getAttribute("class");

									if(pluginClazz.equals(clazz))
									{
										// For example, plugin UID 5 gives "p5", the form
										// SchedulerUtils strips back to 5.
										moduleId = "p" + ((BGPluginServer) element.getPlugin()).getPluginUID();
									}
								}
							}
	    				}

	    				if (Utils.isBlankString(moduleId))
	    				{
	    					// The row is left unchanged; the remaining tasks continue.
	    					getLogger().error("Не удалось обновить задачу " + taskTitleMap.get(clazz) + "(" + clazz + ").");
	    				}
	    				else
	    				{
		    				ps.setString(2, moduleId);
		    				ps.executeUpdate();

		    				getLogger().info("\tЗадача " + taskTitleMap.get(clazz) + " обновлена успешно (class =  " + clazz + "; moduleId = " + moduleId + " )");
	    				}
	    			}
	    		}
	    	}
		}
		catch (Exception ex)
		{
			logError(ex);
		}
	}

	public static void main(String[] args)
	{
		new TaskConverter();
		// Exits with status 0 even when the conversion logged an error.
		System.exit(0);
	}
}
