package ru.seltevo.bgbilling.server.util.exslt;

import java.sql.Connection;

import bsh.Interpreter;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Функция расширения XSLT: выполнение скрипта BeanShell из шаблона. На время выполнения потоку выдаётся
 * соединение с БД ({@link #threadConnection}), доступное скрипту через getContext().
 */
public class Scripting
{
    public static final ThreadLocal<Connection> threadConnection = new ThreadLocal<Connection>();

    /**
     * Выполняет скрипт; результат - его значение строкой (null - пустая строка).
     */
    public static String script(String code)
        throws Exception
    {
        // The outer connection is saved so that a script run from inside another script gives it
        // back afterwards.
        Connection parent = threadConnection.get();
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            threadConnection.set(con);
            Object result = new Interpreter().eval(code);
            return result == null ? "" : String.valueOf(result);
        }
        finally
        {
            // This runs after try-with-resources has closed con, so the thread never keeps a
            // closed connection.
            threadConnection.set(parent);
        }
    }
}
