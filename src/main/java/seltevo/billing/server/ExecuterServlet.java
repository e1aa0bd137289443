/*
 * Runs old-protocol XML actions. For each request it checks the user and locates the action class
 * by the module and action parameters. It checks the permission, writes the query log and marks
 * the action as running. It then calls init, doAction and commit on a new instance, and in every
 * case frees its connection and clears the running mark. Errors become a status="error" document;
 * messages from BGMessageException are shown as they are. If the action did not write the response
 * itself, the document is sent as XML, or as an XSL-rendered page on request.
 */
package seltevo.billing.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGActionLogManager;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * XML-действия старого протокола: module, action (+ cid, mid); класс seltevo.billing.server.&lt;module&gt;.action.Action&lt;action&gt;,
 * для модулей ядра - ru.seltevo.bgbilling.kernel.&lt;module&gt;.server.action.Action&lt;action&gt;. Пользователь - параметры
 * user и pswd или Authorization: Basic. Право пользователя на действие - {@link PermissionChecker}. Ответ - документ
 * &lt;data status="ok|message|error"&gt;. Вызовы пишутся в журнал запросов.
 */
public class ExecuterServlet
    extends BGServlet
{
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // GET and POST are handled the same way, so parameters may come in the query string or the
        // form body.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Set before any parameter is read, so form values decode as UTF-8.
        request.setCharacterEncoding("UTF-8");

        Document doc = newDocument();
        Element rootNode = doc.getDocumentElement();

        // Parameters are allowed here, so "user" and "pswd" take precedence over a Basic header.
        String[] credentials = credentials(request, true);
        User user = credentials == null ? null : authenticate(credentials[0], credentials[1]);
        if (user == null)
        {
            setError(rootNode, response, "Неверное имя пользователя или пароль");
            writeDocument(doc, response);
            return;
        }

        String module = request.getParameter("module");
        String actionName = request.getParameter("action");
        // A missing or invalid module or action name gives null, as does a class that cannot be
        // found.
        Class<? extends Action> actionClass = findAction(module, actionName);
        if (actionClass == null)
        {
            setError(rootNode, response, "Действие " + module + "/" + actionName + " не найдено");
            writeDocument(doc, response);
            return;
        }

        // Actions read the caller's id and login from these request attributes.
        request.setAttribute("user_id", user.getId());
        request.setAttribute("userName", user.getLogin());

        int mid = Utils.parseInt(request.getParameter("mid"), 0);
        // A missing or negative mid becomes "0", the code used for the core. For example, mid=-3
        // gives "0".
        String moduleId = String.valueOf(Math.max(0, mid));
        ModuleAction moduleAction;
        try
        {
            // The permission key is "<module>.<action>", checked with the contract id from cid (0
            // if absent). A refusal is sent as an error before anything is logged or run.
            moduleAction = PermissionChecker.check(user.getId(), moduleId, null, null, module + "." + actionName,
                Utils.parseInt(request.getParameter("cid"), 0));
        }
        catch (BGIllegalAccessException e)
        {
            setError(rootNode, response, e.getMessage());
            writeDocument(doc, response);
            return;
        }

        // The logged action id is the one from the permission description, or "<module>.<action>"
        // when none was returned.
        String query = logQuery(request, user, moduleId, moduleAction != null ? moduleAction.getId() : module + "." + actionName);

        TrackingResponse trackingResponse = new TrackingResponse(response);
        // The wrapper is also stored as a request attribute, so code that takes the response from
        // the request writes through it and is counted.
        request.setAttribute("response", trackingResponse);

        // The running mark is set before the action starts; stopAction in the finally block clears
        // it even after a failure.
        ActionLogEntry running = startAction(user, Math.max(0, mid), module + "." + actionName, query);
        Action action = null;
        try
        {
            action = actionClass.getConstructor().newInstance();
            action.init(Setup.getSetup(), rootNode, request, trackingResponse, getServletContext());
            action.doAction();
            action.commit();
            // A status the action set itself, such as "message", is kept; only an untouched root
            // becomes "ok".
            if (!rootNode.hasAttribute("status"))
            {
                rootNode.setAttribute("status", "ok");
            }
        }
        catch (Exception e)
        {
            Throwable cause = e;
            // The cause chain is followed to the first BGMessageException. For example, a
            // RuntimeException wrapping one still shows only that message, without a stack trace
            // in the log.
            while (!(cause instanceof BGMessageException) && cause.getCause() != null)
            {
                cause = cause.getCause();
            }
            if (cause instanceof BGMessageException)
            {
                setError(rootNode, response, cause.getMessage());
            }
            else
            {
                // Any other failure is logged in full, and the client gets the exception's
                // toString.
                logger.error("Error in action " + module + "/" + actionName, e);
                setError(rootNode, response, "Ошибка выполнения действия: " + e);
            }
        }
        finally
        {
            // Null when the constructor failed, so there is no connection to free.
            if (action != null)
            {
                try
                {
                    // A failure while freeing is logged so that stopAction still runs.
                    action.freeConnection();
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
            stopAction(running);
        }

        // An action that wrote its own body gets nothing more appended, not even an error
        // document.
        if (!trackingResponse.isUsed())
        {
            // contentType=html: ответ - страница по XSL-шаблону, названному действием в атрибуте xslt
            if ("html".equals(request.getParameter("contentType")) && rootNode.hasAttribute("xslt") && "ok".equals(rootNode.getAttribute("status")))
            {
                // The page is built in memory first, so a failed transform has sent nothing and
                // the XML error below can still go out.
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                try
                {
                    XSLManager.getInstance().transform(new DOMSource(doc),
                        rootNode.getAttribute("xslt"), new StreamResult(html));
                    response.setContentType("text/html; charset=UTF-8");
                    response.getOutputStream().write(html.toByteArray());
                    // A successful page ends the request here; otherwise the XML document is
                    // written instead.
                    return;
                }
                catch (BGException e)
                {
                    logger.error("Error in xslt " + rootNode.getAttribute("xslt"), e);
                    setError(rootNode, response, e.getMessage());
                }
            }
            writeDocument(doc, response);
        }
    }

    /**
     * Журнал запросов (bgs_query_log_&lt;месяц&gt;): пользователь, адрес, договор, модуль (mid, ядро - 0),
     * код действия из описания действий (без описания - &lt;module&gt;.&lt;action&gt;) и параметры запроса, кроме пароля.
     */
    private static String logQuery(HttpServletRequest request, User user, String moduleId, String actionId)
    {
        // Each value gets its own "name => value" line, and a repeated parameter gives several
        // lines. The password parameter is left out.
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
        {
            if (!"pswd".equals(e.getKey()))
            {
                for (String value : e.getValue())
                {
                    query.append(e.getKey()).append(" => ").append(value).append("\n");
                }
            }
        }
        BGSQueryLogEntry entry = new BGSQueryLogEntry()
            .setUserId(user.getId())
            .setRemoteAddr(ServletUtils.getIpFromHeader(request, Setup.getSetup()))
            .setContractId(Utils.parseInt(request.getParameter("cid"), 0))
            .setModuleId(moduleId)
            .setActionId(actionId)
            .setQueryString(query.toString());
        // A logging failure is only recorded in the server log; the action still runs.
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            new BGSQueryLogDao(con).log(entry, new Date());
        }
        catch (Exception e)
        {
            logger.error("Error log query " + moduleId + "_" + actionId, e);
        }
        // The same text is returned for the running-action entry.
        return query.toString();
    }

    /**
     * Выполняемое сейчас действие (server_current_actions): строка ставится перед выполнением и снимается после.
     */
    private static ActionLogEntry startAction(User user, int mid, String action, String query)
    {
        ActionLogEntry entry = new ActionLogEntry()
            .setAction(action)
            .setQuery(query)
            .setUserId(user.getId())
            .setModuleId(mid)
            .setModuleTitle(mid > 0 ? ModuleCache.getInstance().optModule(mid).map(BGModule::getTitle).orElse("") : "Ядро");
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            new BGActionLogManager(con).update(entry);
        }
        catch (Exception e)
        {
            logger.error("Error log current action " + action, e);
        }
        return entry;
    }

    private static void stopAction(ActionLogEntry entry)
    {
        // An entry whose id is not positive is skipped without opening a connection.
        if (entry.getId() <= 0)
        {
            return;
        }
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            new BGActionLogManager(con).delete(entry.getId());
        }
        catch (Exception e)
        {
            logger.error("Error remove current action " + entry.getAction(), e);
        }
    }

    private static Class<? extends Action> findAction(String module, String action)
    {
        // The module may contain word characters and dots; the action may contain only word
        // characters. Anything else, including null, finds no class.
        if (module == null || action == null || !module.matches("[\\w.]+") || !action.matches("\\w+"))
        {
            return null;
        }
        // публичные действия модуля (пакет <модуль>.action.pub) вызываются как модуль "<модуль>.pub"
        String packageName = module.endsWith(".pub") ? module.substring(0, module.length() - 4) + ".action.pub" : module + ".action";
        // Two class names are tried in this order: the module's own package first, then the core
        // package built from the module name as given.
        for (String className : new String[] { "seltevo.billing.server." + packageName + ".Action" + action,
            "ru.seltevo.bgbilling.kernel." + module + ".server.action.Action" + action })
        {
            try
            {
                Class<?> clazz = Class.forName(className);
                // A class that is not an Action or is abstract is skipped, and the next name is
                // tried.
                if (Action.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers()))
                {
                    return clazz.asSubclass(Action.class);
                }
            }
            catch (ClassNotFoundException | LinkageError e)
            {
                // A class that is missing or fails to link is logged at debug level only; when
                // both names fail, the caller reports that the action was not found.
                logger.debug("Action class {} not found: {}", className, e.toString());
            }
        }
        return null;
    }
}
