package ru.seltevo.bgbilling.kernel.apps.server.bean;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstarctDaoConstant;

/**
 * close does nothing, so the connection stays owned by the caller.
 */
public class AppsManager extends AbstarctDaoConstant implements AutoCloseable
{
    protected final Connection con;
    protected final int userId;

    public AppsManager( Connection con, int userId )
    {
        this.con = con;
        this.userId = userId;
    }

    /**
     * Выполняет действие 'action' модуля 'moduleId' с именем 'module', передавая 
     * информацию о выбранном договоре 'contractId' и запросе от web-сервера 'request', и 
     * добавляет к данным 'dataMap' результат действия
     * 
     * @param module
     * @param moduleId
     * @param action
     * @param contractId
     * @param request
     * @param dataMap
     * @param requestParamsMap
     * @throws BGException
     */
    public void doModuleAction( String module, int moduleId, String action, int contractId,
            HttpServletRequest request, Map<String, Object> dataMap, Map<String, String> requestParamsMap )
        throws BGException
    {
        // получение из кэша модулей конкретного модуля по Id
        final BGModule bgModule = ModuleCache.getInstance().getModule( moduleId );

        // The module must exist and its cached name must equal module, otherwise a
        // BGMessageException is thrown. A null action on a valid module does nothing.
        if( bgModule != null && bgModule.getName().equals( module ) )
        {
            if( bgModule != null && action != null )
            {
                // Получаем действие из пакета модуля 'moduleId'
                doExecute( bgModule.getInstalledModule().getPackageServer(), action, contractId, request, dataMap, requestParamsMap );
            }
        }
        else
            throw new BGMessageException( "Не верно указан модуль: " + moduleId );
    }

    /**
     * Выполняет действие плагина 'pluginId',
     * 
     * @param pluginId
     * @param action
     * @param contractId
     * @param request
     * @param dataMap
     * @param requestParamsMap
     * @throws BGException
     */
    public void doPluginAction( String pluginId, String action, int contractId,
            HttpServletRequest request, Map<String, Object> dataMap, Map<String, String> requestParamsMap )
        throws BGException
    {
        // получение из кэша плагина конкретного плагина по Id
        final BGPluginServer bgPluginServer = BGPluginManagerServer.getManager().getPlugin( pluginId );

        // An unknown plugin or a null action does nothing and raises no error.
        if( bgPluginServer != null && action != null )
        {
            // Получаем действие из пакета плагина 'pluginId'
            doExecute( bgPluginServer.getPackServer(), action, contractId, request, dataMap, requestParamsMap );
        }
    }

    /**
     * Вызывает операцию (по умолчанию метод execute()) в классе-действии 'action' для модуля или плагина, передавая 
     * информацию о выбранном договоре 'contractId', запросе от web-сервера 'request', 
     * данные 'dataMap' и параметры запроса.
     * 
     * @param serverPackage
     *            пакет в котором находятся действия для выполнения
     * @param action
     *            действие для выполнения
     * @param contractId
     *            договор для которого выполнение действия
     * @param request
     * @param dataMap
     * @param requestParamsMap
     */
    private void doExecute( String serverPackage, String action, int contractId,
        HttpServletRequest request, Map<String, Object> dataMap, Map<String, String> requestParamsMap )
    {
        // The first letter of the action is capitalised: package "a.b" with action "balance" gives
        // a.b.action.apps.ActionBalance. An empty action fails in substring, and the outer catch
        // only logs it.
        String actionClassName = serverPackage + ".action.apps.Action"
            + action.substring( 0, 1 ).toUpperCase() + action.substring( 1 );

        try
        {
            Class<?> actionClass = Class.forName( actionClassName );

            // A class that does not extend AppsAbstractAction is skipped without any error.
            if( AppsAbstractAction.class.isAssignableFrom( actionClass ) )
            {
                AppsContext appsContext = new AppsContext( contractId, request, dataMap, con, requestParamsMap );

                // The action class needs a public no-argument constructor.
                AppsAbstractAction appsAbstractAction = (AppsAbstractAction)actionClass.newInstance();

                // добавление к действию информации о выбранном договоре
                appsAbstractAction.setContext( appsContext );

                try
                {
                    // The operation comes from the raw request, not from requestParamsMap; a blank
                    // value means execute. Only public methods without arguments can be called.
                    String operation = request.getParameter( "operation" );

                    if( Utils.isBlankString( operation ) )
                        operation = "execute";
                   
                    Method method = appsAbstractAction.getClass().getMethod( operation, new Class<?>[]{} );

                    // операции - только методы, объявленные в классах-действиях
                    Class<?> declaringClass = method.getDeclaringClass();
                    // Methods declared on AppsAbstractAction or outside its hierarchy are
                    // rejected. So "hashCode" (from Object) fails, while "execute" implemented in
                    // the action is allowed.
                    if( declaringClass == AppsAbstractAction.class || !AppsAbstractAction.class.isAssignableFrom( declaringClass ) )
                    {
                        throw new NoSuchMethodException( actionClassName + "." + operation + "()" );
                    }
                    
                    method.invoke( appsAbstractAction );

                    // The action's results are published only when the operation returns normally.
                    appsAbstractAction.dataMap.put( action, appsAbstractAction.actionMap );
                }
                catch( InvocationTargetException e )
                {
                    // A BGException message goes to the user through the "error" attribute.
                    // BGMessageException is treated as a user-facing message and is not logged.
                    if( e.getCause() != null && e.getCause() instanceof BGException )
                    {
                        BGException ex = (BGException)e.getCause();
                            
                        appsAbstractAction.request.setAttribute( "error", ex.getMessage() );
                        
                        // ошибки с типом BGMessageException не логируем
                        if( !( ex instanceof BGMessageException ) )
                        {
                            logError( ex );
                        }
                    }
                    else
                    {
                        logError( e );
                        appsAbstractAction.request.setAttribute( "error", "Системная ошибка на сервере" );
                    }
                }
                catch( NoSuchMethodException ex )
                {
                    logError( ex );
                    appsAbstractAction.request.setAttribute( "error", "Данная функция не доступна. "
                        + "Если у вас последния версия приложения, то обратитесь пожалуйста к провайдеру, "
                        + "иначе обновите приложение." );
                }
                catch( Exception ex )
                {
                    logError( ex );
                    appsAbstractAction.request.setAttribute( "error", "Системная ошибка на сервере" );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

	@Override
	public void close()
        throws Exception
	{
	}
}
