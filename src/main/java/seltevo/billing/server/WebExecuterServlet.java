package seltevo.billing.server;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Веб-действия ({@link AbstractAction}) через {@link ActionHandler}: action - полное имя класса действия или имя
 * действия модуля ядра module (ru.seltevo.bgbilling.kernel.&lt;module&gt;.server.action.Action&lt;action&gt;), operation - метод.
 * Договор - атрибут сессии clientid; пользователь (необязательно) - user/pswd или Authorization: Basic.
 */
public class WebExecuterServlet
    extends BGServlet
{
    private final ActionHandler actionHandler = new ActionHandler();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        request.setCharacterEncoding("UTF-8");

        Document doc = newDocument();
        Element rootNode = doc.getDocumentElement();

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

        int contractId = -1;
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("clientid") instanceof Integer)
        {
            contractId = (Integer)session.getAttribute("clientid");
        }

        Class<? extends AbstractAction> clazz = findAction(request.getParameter("module"), request.getParameter("action"));
        if (clazz == null)
        {
            setError(rootNode, response, "Действие " + request.getParameter("action") + " не найдено");
            writeDocument(doc, response);
            return;
        }

        TrackingResponse trackingResponse = new TrackingResponse(response);
        try
        {
            actionHandler.handle(clazz, null, Setup.getSetup(), null, rootNode, request, trackingResponse, getServletContext(), contractId, userId);
            if (!rootNode.hasAttribute("status"))
            {
                rootNode.setAttribute("status", "ok");
            }
        }
        catch (BGMessageException e)
        {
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

    private static Class<? extends AbstractAction> findAction(String module, String action)
    {
        if (action == null || !action.matches("[\\w.]+"))
        {
            return null;
        }
        String className = action.contains(".") ? action
            : module != null && module.matches("[\\w.]+") ? "ru.seltevo.bgbilling.kernel." + module + ".server.action.Action" + action : null;
        if (className == null || !(className.startsWith("ru.seltevo.") || className.startsWith("seltevo.billing.")))
        {
            return null;
        }
        try
        {
            Class<?> clazz = Class.forName(className);
            return AbstractAction.class.isAssignableFrom(clazz) ? clazz.asSubclass(AbstractAction.class) : null;
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }
}
