/*
 * Finds web-service endpoint classes for custom API modules by a naming convention and loads them
 * through the dynamic class manager, but only while the API_ENABLE setup flag is on. It also
 * supplies the name of the logging parameter and builds the URL under which each endpoint is
 * published.
 */
package ru.seltevo.bgbilling.server.api;

import jakarta.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.ModuleKey;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;

public class CustomApiWsHandler
        extends DynamicJaxWsHandler
{

    public CustomApiWsHandler(ServletContext context) throws BGException
    {
        super(context);
    }

    @Override
    protected Class<?> findEndpointClass(ModuleKey moduleKey)
    {
        Class<?> clazz = null;
        try
        {
            Setup setup = Setup.getSetup();
            // Example: module "crm" and service "Order" give the class name
            // "api.crm.impl.OrderImpl".
            String className = "api." + moduleKey.module + ".impl." + moduleKey.service + "Impl";
            // When the flag is off, or any exception occurs, clazz stays null and null is
            // returned; exceptions are logged rather than thrown.
            if (setup.getBoolean(KernelSetupKeys.API_ENABLE))
            {
                clazz = DynamicClassManager.getInstance().loadClass(className);
            }
        }
        catch (Exception ex)
        {
            logError(ex);
        }
        return clazz;
    }

    @Override
    protected String getLoggingEnabledParam()
    {
        return "api.ws.log";
    }

    @Override
    protected String getUrlPatternName(ModuleKey moduleKey, Class<?> implementorClass)
    {
        // A positive moduleId adds its own path segment: module "crm", id 5 and service "Order"
        // give "/api/crm/5/Order", while id 0 gives "/api/crm/Order".
        return "/api/" + moduleKey.module + "/" + (moduleKey.moduleId > 0 ? moduleKey.moduleId + "/" : "") + moduleKey.service;
    }

}
