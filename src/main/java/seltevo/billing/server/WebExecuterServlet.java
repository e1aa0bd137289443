/*
 * Serves web actions over GET and POST and answers with an XML document, unless the action itself
 * wrote to the response. A request with action=Logon goes to logon, which checks a lock for the
 * login, compares the contract password, stores the contract in a session and records every
 * attempt. Any other request may authenticate a user and, for a logged-in contract, pass the daily
 * request counter. It then resolves the action class with findAction and runs it through the
 * shared ActionHandler with the contract and user ids.
 */
package seltevo.billing.server;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.selfcare.common.service.ContractLoginService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.MapHolder;
import seltevo.billing.server.contract.logon.ContractLogonLockCache;

/**
 * Веб-действия ({@link AbstractAction}) через {@link ActionHandler}: action - полное имя класса действия или имя
 * действия модуля ядра module (ru.seltevo.bgbilling.kernel.&lt;module&gt;.server.action.Action&lt;action&gt;), operation - метод.
 * Договор - атрибут сессии clientid, его ставит вход в личный кабинет: action=Logon, user - название договора,
 * pswd - его пароль; каждый запрос договора считается ({@link WebRequestCounter}) и сверх лимита отклоняется.
 * Пользователь (необязательно) - user/pswd или Authorization: Basic.
 */
public class WebExecuterServlet
    extends BGServlet
{
    /**
     * One handler instance serves every request on every thread.
     */
    private final ActionHandler actionHandler = new ActionHandler();
    private WebRequestCounter requestCounter;
    private ContractLogonLockCache logonLockCache;

    @Override
    public void init()
    {
        // Reads the global Setup; Server.main registers it before Jetty starts and initializes
        // this servlet.
        requestCounter = new WebRequestCounter(Setup.getSetup());
        logonLockCache = new ContractLogonLockCache();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // GET takes the same path as POST, so actions also accept query-string parameters.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Must come before the first getParameter call, or form bodies would not be decoded as
        // UTF-8.
        request.setCharacterEncoding("UTF-8");

        Document doc = newDocument();
        Element rootNode = doc.getDocumentElement();

        // Matched before user authentication and the contract counter, so logon needs neither a
        // user nor an existing session.
        if ("Logon".equals(request.getParameter("action")))
        {
            logon(request, rootNode, response);
            writeDocument(doc, response);
            return;
        }

        // 0 means no user. Having no credentials at all is allowed, but credentials that fail
        // authentication end the request.
        int userId = 0;
        String[] credentials = credentials(request, true);
        if (credentials != null)
        {
            User user = authenticate(credentials[0], credentials[1]);
            if (user == null)
            {
                setError(rootNode, response, "Неверное имя пользователя или пароль");
                writeDocument(doc, response);
                return;
            }
            userId = user.getId();
        }

        // -1 means no contract session. The counter applies only when clientid holds an Integer,
        // so requests without a contract login are not limited.
        int contractId = -1;
        // getSession(false) never creates a session for an anonymous request.
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("clientid") instanceof Integer)
        {
            contractId = (Integer)session.getAttribute("clientid");
            if (!requestCounter.checkRequestCount(contractId))
            {
                setError(rootNode, response, "Превышено допустимое число запросов за сутки");
                writeDocument(doc, response);
                return;
            }
        }

        Class<? extends AbstractAction> clazz = findAction(request.getParameter("module"), request.getParameter("action"));
        if (clazz == null)
        {
            setError(rootNode, response, "Действие " + request.getParameter("action") + " не найдено");
            writeDocument(doc, response);
            return;
        }

        // The wrapper tells whether the action wrote output itself; if it did, the XML document is
        // not written at the end.
        TrackingResponse trackingResponse = new TrackingResponse(response);
        try
        {
            actionHandler.handle(clazz, null, Setup.getSetup(), null, rootNode, request, trackingResponse, getServletContext(), contractId, userId);
            // Keeps any status the action set; otherwise the request is marked ok.
            if (!rootNode.hasAttribute("status"))
            {
                rootNode.setAttribute("status", "ok");
            }
        }
        catch (BGMessageException e)
        {
            // A BGMessageException message is shown as is and not logged. Other exceptions are
            // logged and fall back to toString when they have no message.
            setError(rootNode, response, e.getMessage());
        }
        catch (Exception e)
        {
            logger.error("Error in web action " + clazz.getName(), e);
            setError(rootNode, response, e.getMessage() != null ? e.getMessage() : e.toString());
        }

        if (!trackingResponse.isUsed())
        {
            writeDocument(doc, response);
        }
    }

    /**
     * Вход договора в личный кабинет; каждая попытка пишется в журнал входов.
     */
    private void logon(HttpServletRequest request, Element rootNode, HttpServletResponse response)
    {
        String login = request.getParameter("user");
        String pswd = request.getParameter("pswd");
        // Checked before any database work. A non-null date means the login is locked, and such an
        // attempt is not written to the log.
        Date lock = logonLockCache.checkLogonLock(login);
        if (lock != null)
        {
            setError(rootNode, response, "Вход заблокирован до " + TimeUtils.format(lock, "dd.MM.yyyy HH:mm:ss"));
            return;
        }

        // A separate context with its own connection; it is committed after the attempt is logged
        // and destroyed in finally, even on failure.
        ServerContext context = new ServerContext(Setup.getSetup(), 0, 0);
        context.init();
        try
        {
            // The contract title serves as the login; a null login skips the lookup and the
            // attempt fails.
            Contract contract = login != null ? new ContractDao(context.getConnection(), 0).getByTitle(login) : null;
            // An unknown login is logged with contract id 0.
            int contractId = contract != null ? contract.getId() : 0;
            // Compares the stored password with plain equals; a missing pswd fails.
            boolean success = contract != null && pswd != null && pswd.equals(contract.getPassword());

            HttpSession session = null;
            if (success)
            {
                // An existing session gets a new id before the contract is stored in it, so a
                // session id issued before logon does not carry the login.
                if (request.getSession(false) != null)
                {
                    request.changeSessionId();
                }
                session = request.getSession(true);
                session.setAttribute("clientid", contractId);
                session.setAttribute("contract_current", contract);
            }

            ContractLoginService loginService = context.getService(ContractLoginService.class, 0);
            // Both outcomes are logged with the client IP and the session id, which is null on
            // failure; the last argument is null on success and an empty string on failure.
            loginService.contractLoginLogAdd(contractId, success, ServletUtils.getIpFromHeader(request, Setup.getSetup()),
                session != null ? session.getId() : null, login, "c", success ? null : "");
            // Committed before the failure branch, so a failed attempt stays in the log even
            // though the method then returns.
            context.commit();
            if (!success)
            {
                // On failure the lock state is updated with the contract id (0 if unknown) and the
                // login.
                logonLockCache.updateLogonLock(contractId, login);
                setError(rootNode, response, "Неверный логин или пароль");
                return;
            }

            // Only the first value of each parameter is passed on, and pswd is removed before the
            // login event is raised.
            Map<String, String> params = new HashMap<>();
            request.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
            params.remove("pswd");
            loginService.contractLoginEvent(contractId, new MapHolder<>(params));
            rootNode.setAttribute("status", "ok");
            rootNode.setAttribute("cid", String.valueOf(contractId));
        }
        catch (Exception e)
        {
            logger.error("Error in logon " + login, e);
            setError(rootNode, response, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            context.destroy();
        }
    }

    private static Class<? extends AbstractAction> findAction(String module, String action)
    {
        // Accepts only word characters and dots, so no other separators can reach the class name.
        if (action == null || !action.matches("[\\w.]+"))
        {
            return null;
        }
        // An action with a dot is a full class name; a bare one is combined with module. For
        // example, module=contract and action=Find give
        // ru.seltevo.bgbilling.kernel.contract.server.action.ActionFind.
        String className = action.contains(".") ? action
            : module != null && module.matches("[\\w.]+") ? "ru.seltevo.bgbilling.kernel." + module + ".server.action.Action" + action : null;
        // Only classes under these two package prefixes are ever loaded.
        if (className == null || !(className.startsWith("ru.seltevo.") || className.startsWith("seltevo.billing.")))
        {
            return null;
        }
        try
        {
            Class<?> clazz = Class.forName(className);
            // The class is loaded and initialized, then accepted only if it extends
            // AbstractAction. Any other class, or one that fails to load or link, gives null,
            // which doPost reports as an action not found.
            return AbstractAction.class.isAssignableFrom(clazz) ? clazz.asSubclass(AbstractAction.class) : null;
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }
}
