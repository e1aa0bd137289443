package seltevo.billing.server;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Действие старого протокола (XML): init, doAction, commit, freeConnection.
 */
public interface Action
{
    /**
     * In ExecuterServlet: init, then doAction, then commit only if doAction returned;
     * freeConnection always runs after a successful construction.
     */
    void init(Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
        throws SQLException;

    void doAction()
        throws Exception;

    void commit();

    void freeConnection();

    /**
     * Тип ответа: 0 - XML, 1 и 2 - данные в атрибутах запроса.
     */
    void setOutputMode(int outputMode);
}
