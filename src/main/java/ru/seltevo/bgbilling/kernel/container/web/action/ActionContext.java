/*
 * Holds everything one web action call needs. That is the servlet request, response and servlet
 * context, plus the XML element that results go into, on top of the setup, connection set, module
 * and user kept by the server context base class. The webMode and actionInfo constructor arguments
 * are accepted but not stored here.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст веб-действия: запрос, ответ, корневой элемент XML-ответа и описание действия.
 */
public class ActionContext
    extends ServerContext
{
    /**
     * Request, response and servlet context are public final fields, so code can read them
     * directly as well as through the getters.
     */
    public final HttpServletRequest request;
    public final HttpServletResponse response;
    public final ServletContext servletContext;

    /**
     * Root element of the XML response; it may be null, and ActionInfo.invoke then only sets
     * request attributes.
     */
    private final Element rootNode;

    public ActionContext(Setup setup, ConnectionSet connectionSet, int moduleId, int userId, HttpServletRequest request,
                         HttpServletResponse response, ServletContext servletContext, Object webMode, Element rootNode, ActionInfo actionInfo)
    {
        super(setup, connectionSet, moduleId, userId);
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        this.rootNode = rootNode;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public Element getRootNode()
    {
        return rootNode;
    }
}
