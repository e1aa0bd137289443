/*
 * Hands web-service requests to a JaxWSAdapter built in init from the handler init parameter, and
 * can guard them with user authentication. When auth is on, every request except a GET whose query
 * starts with wsdl or xsd needs valid credentials. The user id and login are then passed on as
 * request attributes.
 */
package seltevo.billing.server;

import java.io.IOException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.container.ws.server.JaxWSAdapter;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;

/**
 * Веб-сервисы через обработчик {@link JaxWSAdapter} (параметр сервлета handler - его класс с конструктором от
 * ServletContext). При auth=true пользователь проверяется (Authorization: Basic), кроме запроса описания (?wsdl, ?xsd).
 */
public class WebServiceServlet
    extends BGServlet
{
    private JaxWSAdapter handler;
    private boolean auth;

    @Override
    public void init()
        throws ServletException
    {
        // A missing value, or any value other than true, gives false.
        auth = Boolean.parseBoolean(getInitParameter("auth"));
        try
        {
            // If the handler cannot be created, servlet initialization fails and its path has no
            // working servlet.
            handler = (JaxWSAdapter)Class.forName(getInitParameter("handler")).getConstructor(ServletContext.class).newInstance(getServletContext());
        }
        catch (Exception e)
        {
            throw new ServletException("Error create web service handler " + getInitParameter("handler"), e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String query = request.getQueryString();
        // The prefix check ignores case, so ?WSDL and ?xsd=1 also skip authentication; only GET
        // qualifies.
        boolean wsdl = "GET".equals(request.getMethod()) && query != null && (query.toLowerCase().startsWith("wsdl") || query.toLowerCase().startsWith("xsd"));
        if (auth && !wsdl)
        {
            String[] credentials = credentials(request, false);
            // Missing credentials are treated the same as wrong ones.
            User user = credentials == null ? null : authenticate(credentials[0], credentials[1]);
            if (user == null)
            {
                // A Basic challenge followed by 401, and the handler is not called.
                response.setHeader("WWW-Authenticate", "Basic realm=\"BGBilling\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Неверное имя пользователя или пароль");
                return;
            }
            // Set only when authentication runs; with auth=false the handler sees neither
            // attribute.
            request.setAttribute("user_id", user.getId());
            request.setAttribute("userName", user.getLogin());
        }

        handler.handle(request, response);
    }
}
