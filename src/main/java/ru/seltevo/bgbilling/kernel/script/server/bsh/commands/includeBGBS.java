package ru.seltevo.bgbilling.kernel.script.server.bsh.commands;

import bsh.CallStack;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.UtilEvalError;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Function;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Команда интерпретатора Beanshell для
 * подключения в скрипт библиотеки, хранящейся в БД.<br>
 * Описание:<br>
 *   - у команды единственный параметр {@code uri}<br>
 *   - параметр принимает уникальный идентификатор скрипта в виде uri.<br>
 *   - скрипт будет выполнен в том же пространстве имен.<br>
 *   <br>
 * Пример использования:<br>
 *   {@code includeBGBS("bgbs://<entity>/<key>");}<br>
 *     <ul>
 *       <li>entity - это java класс сущности</li>
 *       <li>key    - это значения ключа записи по которой необходимо
 *                    получить код скрипта</li>
 *     </ul>
 *
 *  Для entity {@code ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary} параметр {@code key}
 *  задаёт имя библиотеки, для entity {@code seltevo.billing.server.script.bean.Function} -
 *  числовой id записи в таблице основных функций.
 */
public class includeBGBS
{
    private static final Pattern slashPattern = Pattern.compile("/");

    public includeBGBS()
    {
    }

    /**
     * Метод, выполняющий скрипт подключения.
     *
     * @param env интерпретатора скрита.
     * @param callstack текущий стэк. Не используется.
     * @param u строка подключения:<br>
     *          {@code includeBGBS("bgbs://<entity>/<key>");}
     *
     * @throws URISyntaxException
     * @throws UtilEvalError
     * @throws EvalError
     * @throws BGException
     * @throws SQLException
     */
    public static void invoke(Interpreter env, CallStack callstack, String u) throws URISyntaxException, UtilEvalError, EvalError, BGException, SQLException
    {
        // A malformed string throws URISyntaxException. Any scheme other than bgbs, or an
        // unrecognised host, is silently ignored.
        URI uri = new URI(u);

        if("bgbs".equals(uri.getScheme()))
        {
            if(ScriptLibrary.class.getName().equals(uri.getHost()))
            {
                // Splitting a path such as "/mylib" gives ["", "mylib"], so index 1 is the key. An
                // empty path gives a single element and nothing is included.
                String path[] = slashPattern.split(uri.getPath());
                if (path.length > 1) {
                    Setup setup = Setup.getSetup();
                    // Each include borrows its own pool connection and returns it in finally,
                    // whether evaluation succeeds or fails.
                    Connection con = setup.getDBConnectionFromPool();
                    try
                    {
                        // TODO: если не нужна версия скрипта создать
                        //       метод get(String name)
                        ScriptLibrary library = new ScriptLibraryDao(con).getByName(path[1]);
                        if (library == null) {
                            throw new BGException("Script library with name \""+path[1]+"\" not found!");
                        }
                        else {
                            // The library is evaluated in the caller's namespace, so its
                            // definitions become visible to the including script. Its toString()
                            // serves as the source name in error messages.
                            env.eval(new StringReader(library.getScript()), env.getNameSpace(), library.toString());
                        }
                    }
                    finally
                    {
                        ServerUtils.closeConnection(con);
                    }
                }
            }
            else if("seltevo.billing.server.script.bean.Function".equals(uri.getHost()))
            {
                String path[] = slashPattern.split(uri.getPath());
                if (path.length > 1) {
                    // Only the first path segment after the host is used as the id. The query and
                    // any further segments are ignored.
                    int functionId = Utils.parseInt(path[1]);
                    Setup setup = Setup.getSetup();
                    Connection con = setup.getDBConnectionFromPool();
                    try
                    {
                        // The function id is used without a null check on the record that
                        // FunctionDao.get returns.
                        env.eval(new FunctionDao(con).get(functionId).getScript());
                    }
                    finally
                    {
                        ServerUtils.closeConnection(con);
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws URISyntaxException
    {
        // This prints how java.net.URI splits a bgbs URI: the entity class name becomes the host
        // and "/1" the path.
        URI uri = new URI("bgbs://seltevo.billing.server.script.bean.Function/1?ss");
        System.out.println(uri.getScheme());
        System.out.println(uri.getSchemeSpecificPart());
        System.out.println(uri.getHost());
        System.out.println(uri.getPath());
        System.out.println(uri.getFragment());
        System.out.println(uri.getQuery());
    }

}
