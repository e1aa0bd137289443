/*
 * Runs a configured list of global scripts when the task fires, either through GlobalScriptDao
 * (type 0) or through a GlobalScriptService (type 1, the default). initTask reads the ids, the
 * type and an autocommit flag from taskSetup. executeTask then switches the shared ConnectionSet
 * to the requested autocommit mode and dispatches on type. In its finally block it commits if
 * autocommit was off and restores the previous mode.
 */
package ru.seltevo.bgbilling.kernel.script.server.task;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptDao;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Задача выполнения глобальных скриптов по таймеру.
 */
public class GlobalScriptTimer
       extends TaskBase
{
    private static final int TYPE_BSH = 0;
    private static final int TYPE_JAVA = 1;

    private String taskIds;
    private int type;

    /**
     * When false, executeTask commits once in its finally block, after all scripts have run, even
     * if one of them threw.
     */
    private boolean autoCommit = true;
 
    @Override
	public String getDescription()
    {
        return defaultDescription + "Задача выполнения глобальных скриптов по таймеру.";
    }

    @Override
    protected boolean initTask()
    {
        // task.ids wins and tids is only its fallback; likewise type backs up task.type.
        taskIds = taskSetup.get( "task.ids", taskSetup.get( "tids", null));
        type = taskSetup.getInt( "task.type", taskSetup.getInt( "type", TYPE_JAVA));

        autoCommit = taskSetup.getBoolean( "autocommit", true);

        // With no non-blank id list, initTask returns false and no script is run.
        return Utils.notBlankString( taskIds);
    }

    @Override
    protected void executeTask()
    {
        final ServerContext context =  ServerContext.get(ServerContext.class);
        final ConnectionSet connectionSet = context.getConnectionSet();
        // The previous mode is kept so the connection set, taken from the shared server context,
        // is handed back in the mode it was found.
        final boolean oldAutoCommit = connectionSet.getAutoCommit();

        try {
            connectionSet.setAutoCommit( autoCommit);

            switch( type)
            {
                case TYPE_JAVA:
                    executeJava( context, this.taskSetup);
                    break;

                // Any type other than 1, e.g. 2, also takes the bsh path, not only 0.
                case TYPE_BSH:
                default:
                    executeBsh( connectionSet);
                    break;
            }
        } catch( Exception ex) {
            // Failures from either path end here and are only printed to standard error. A failure
            // inside executeJava therefore also skips the remaining ids.
            ex.printStackTrace();
        } finally {
            if( ! autoCommit) {
                try {
                    connectionSet.commit();
                } catch( BGException e) {
                    e.printStackTrace();
                }
            }
            connectionSet.setAutoCommit( oldAutoCommit);
        }
    }

    private void executeBsh( ConnectionSet connectionSet)
    {
        final GlobalScriptDao globalScriptManager = new GlobalScriptDao( connectionSet.getConnection());

        final List<Integer> taskIds = Utils.toIntegerList(this.taskIds);
        // Each id runs in its own try, so a failing script is logged and the loop goes on. For
        // example, with ids 3, 5 and 7, a failure in 5 still lets 7 run.
        for(Integer id : taskIds) {
            try {
                globalScriptManager.executeGlobalScript( id, connectionSet);
            }
            catch( Exception ex) {
                logError( ex);
            }
        }
    }

    private void executeJava( ServerContext context, ParameterMap params) throws Exception
    {
        final GlobalScriptService globalScriptService = ServiceFactory.newService( context, GlobalScriptService.class, 0);

        final List<Integer> taskIds = Utils.toIntegerList(this.taskIds);
        // Unlike the bsh path there is no per-id catch: the first exception leaves the loop. Every
        // script receives the whole task setup as its parameters.
        for( Integer id : taskIds) {
            globalScriptService.executeGlobalScriptParams( id, params);
        }
    }

    @Override
    public List<TaskParameter> taskParameters()
    {
        final List<TaskParameter> taskParameters = super.taskParameters();
        // Only the newer key names are advertised; the tids and type fallbacks still work but are
        // not listed.
        taskParameters.add(new TaskParameter().setKey("task.ids").setTitle("task.ids").setDefaultValue(""));
        taskParameters.add(new TaskParameter().setKey("task.type").setTitle("task.type").setDefaultValue(String.valueOf(TYPE_JAVA))); // 0 - bsh, 1 - java

        taskParameters.add(new TaskParameter().setKey( "autocommit").setTitle( "autocommit").setDefaultValue( "true"));
        return taskParameters;
    }
}
