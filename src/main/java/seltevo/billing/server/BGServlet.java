/*
 * Helpers for the server's servlets. Credentials are read from request parameters or a Basic
 * Authorization header and checked against UserManager. XML answers are built with a "data" root
 * and serialized as UTF-8. Errors are marked in the document and in a response header.
 * TrackingResponse lets a servlet find out whether an action wrote the response body itself.
 */
package seltevo.billing.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * Общее для сервлетов сервера: проверка пользователя по таблице user, XML-ответ со статусом.
 */
public abstract class BGServlet
    extends HttpServlet
{
    /**
     * Shared by subclasses; LogManager.getLogger() names it after this class.
     */
    protected static final Logger logger = LogManager.getLogger();

    /**
     * Активный пользователь с этим логином и паролем; иначе null.
     */
    protected static User authenticate(String login, String pswd)
    {
        // Without both parts there is no database lookup.
        if (login == null || pswd == null)
        {
            return null;
        }
        // The pooled connection is closed by try-with-resources after the lookup.
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            User user = new UserManager(con).getUserByLogin(login);
            // A user passes only if found, active and the password string matches exactly.
            if (user != null && user.getStatus() == User.STATUS_ACTIVE && pswd.equals(user.getPassword()))
            {
                return user;
            }
        }
        catch (Exception e)
        {
            // A database or lookup error is logged and treated as a failed login.
            logger.error("Error check user " + login, e);
        }
        return null;
    }

    /**
     * Логин и пароль: параметры user и pswd или заголовок Authorization: Basic; null, если их нет.
     */
    protected static String[] credentials(HttpServletRequest request, boolean params)
    {
        // With params true, a "user" parameter takes precedence over the header, and "pswd" may be
        // null, which authenticate then rejects.
        if (params && request.getParameter("user") != null)
        {
            return new String[] { request.getParameter("user"), request.getParameter("pswd") };
        }
        String header = request.getHeader("Authorization");
        // The scheme word is matched without regard to case, so "basic " is accepted too.
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int pos = decoded.indexOf(':');
        // The text is split at the first colon, so "admin:a:b" gives login "admin" and password
        // "a:b"; text without a colon gives null.
        return pos < 0 ? null : new String[] { decoded.substring(0, pos), decoded.substring(pos + 1) };
    }

    protected static Document newDocument()
    {
        Document doc = XMLUtils.newDocument();
        // Every answer has the single root element "data", which actions and setError fill.
        doc.appendChild(doc.createElement("data"));
        return doc;
    }

    protected static void writeDocument(Document doc, HttpServletResponse response)
        throws IOException
    {
        ServerUtils.prepareElementToSerialize(doc.getDocumentElement());
        response.setContentType("text/xml; charset=UTF-8");
        try (OutputStream out = response.getOutputStream())
        {
            XMLUtils.serialize(doc, out, "UTF-8");
        }
        catch (javax.xml.transform.TransformerException e)
        {
            // Serialization errors are rethrown as IOException to fit the servlet method
            // signatures.
            throw new IOException(e);
        }
    }

    protected static void setError(Element rootNode, HttpServletResponse response, String message)
    {
        rootNode.setAttribute("status", "error");
        rootNode.setTextContent(message);
        // The message is Base64-encoded in UTF-8 because header values cannot carry the Cyrillic
        // text as it stands.
        response.setHeader("bgbilling-error", Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Ответ, который помнит, писало ли действие в него само.
     */
    protected static class TrackingResponse
        extends HttpServletResponseWrapper
    {
        /**
         * Set the first time the body stream or writer is asked for and never reset.
         */
        private boolean used;

        public TrackingResponse(HttpServletResponse response)
        {
            super(response);
        }

        public boolean isUsed()
        {
            return used;
        }

        @Override
        public ServletOutputStream getOutputStream()
            throws IOException
        {
            used = true;
            return super.getOutputStream();
        }

        @Override
        public PrintWriter getWriter()
            throws IOException
        {
            used = true;
            return super.getWriter();
        }
    }
}
