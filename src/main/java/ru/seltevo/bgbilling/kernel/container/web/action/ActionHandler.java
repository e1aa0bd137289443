/*
 * Runs one web action per request. It settles the operation name, creates a fresh action instance
 * and an ActionContext, copies the request, connection, ids and settings into the action, then
 * calls the operation method that ActionInfo resolves. During the call the context is the thread's
 * ThreadContext and the user, module and contract ids are in the logging MDC; both are undone
 * afterwards. handle turns reflection, naming and JAXB failures into BGException but passes a
 * BGMessageException cause through unchanged.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.MDC;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.AbstractManagedBeanInfoManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class ActionHandler extends AbstractManagedBeanInfoManager<ActionInfo, AbstractAction> {
    private static final Logger logger = LogManager.getLogger();

    @Override
    protected ActionInfo newManagedBeanInfo(Class<? extends AbstractAction> clazz) {
        return new ActionInfo(clazz);
    }

    /**
     * Выполняет действие.
     *
     * @param clazz Класс исполняемого действия.
     * @param operation Тип операции. Параметр HTTP-запроса "operation", если указан, имеет преимущество; при пустом значении выполняется "execute".
     * @param contractId Лицевой, с которым идёт работа.
     */
    public void handle(Class<? extends AbstractAction> clazz, String operation, Setup setup, Object webMode, Element rootNode,
                       HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, int contractId,
                       int userId) throws Exception {

        // A request parameter wins even when blank: operation="" with the argument pay ends as
        // execute.
        String parameterOperation = request.getParameter("operation");
        if (parameterOperation != null) {
            operation = parameterOperation;
        }
        if (Utils.isBlankString(operation)) {
            operation = "execute";
        }
        request.setAttribute("operation", operation);

        try {
            handleImpl(clazz, operation, setup, webMode, rootNode, request, response, servletContext, contractId, userId);
        } catch (InstantiationException e) {
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Ошибка инициализации действия", e);
        } catch (NoSuchMethodException e) {
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Операция " + operation + " не найдена", e);
        } catch (InvocationTargetException e) {
            // A BGMessageException thrown inside the operation comes out unwrapped with its own
            // message. Every other cause is logged and wrapped with a generic message, and
            // exception types not caught here propagate as they are.
            if (e.getCause() instanceof BGMessageException) {
                throw (BGMessageException) e.getCause();
            }
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Произошла ошибка", e.getCause());
        } catch (NamingException e) {
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Произошла ошибка", e);
        } catch (JAXBException e) {
            logger.error("Exception in " + clazz.getName() + ":" + operation);
            throw new BGException("Произошла ошибка", e);
        }
    }

    private void handleImpl(Class<? extends AbstractAction> clazz, String operation, Setup setup, Object webMode, Element rootNode,
                            HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
                            int contractId,int userId) throws Exception {

        ActionRequest req = new ActionRequest(request);
        int moduleId = 0;
        String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            String[] paths = pathInfo.split("/");
            // For path info /m12/index the split gives "", "m12" and "index", so moduleId becomes
            // 12; a mid request parameter then overrides whatever the path gave.
            if ((paths.length > 1) && (paths[1].matches("^m\\d+$"))) {
                moduleId = Utils.parseInt(paths[1].substring(1), moduleId);
            }
        }
        moduleId = req.getInt("mid", moduleId);

        // Saved so the outer finally can restore whatever context the thread had before this call.
        ThreadContext parentContext = ThreadContext.get();

        // Created before the try, so a constructor failure leaves no context to destroy.
        AbstractAction action = clazz.getConstructor().newInstance();
        ActionContext context = null;
        try {
            final ActionInfo instance = getManagedBeanInfo(clazz);
            final Method method = instance.getMethod(operation);
            // Each call gets its own ConnectionSet held by the context, and the action's con and
            // connectionSet are taken from it below.
            context = new ActionContext(setup, ConnectionSet.newInstance(setup, false), moduleId, userId, request, response, servletContext, webMode, rootNode, instance);
            context.init();

            // The fields are set directly, so they are in place before postConstruct and before
            // the operation runs.
            action.context = context;
            action.req = req;
            action.con = context.getConnection();
            action.connectionSet = context.getConnectionSet();
            action.userId = userId;
            action.moduleId = moduleId;
            action.contractId = contractId;
            action.setup = setup;
            action.moduleSetup = context.getModuleSetup();

            ThreadContext.set(context);
            try {
                MDC.put("userId", String.valueOf(userId) );
                MDC.put("moduleId", String.valueOf(moduleId) );
                MDC.put("contractId", String.valueOf(contractId) );

                // The order is postConstruct, then the operation, then commit; commit is reached
                // only when both return normally.
                instance.postConstruct(context, moduleId, action);

                instance.invoke(rootNode, action, method);

                context.commit();
            } finally {
                // preDestroy and the MDC cleanup run even when the operation throws, so the ids do
                // not stay on the thread for later log lines.
                instance.preDestroy(action);

                MDC.remove("userId");
                MDC.remove("moduleId");
                MDC.remove("contractId");
            }
        } finally {
            // context is still null when looking up the ActionInfo or the method fails; in that
            // case only the thread context is restored.
            if (context != null) {
                context.destroy();
            }
            ThreadContext.set(parentContext);
        }
    }
}
