package ru.seltevo.bgbilling.kernel.script.server.bsh.commands;

import bsh.CallStack;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.UtilEvalError;

import java.net.URISyntaxException;
import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.exslt.Scripting;
import ru.seltevo.common.worker.ThreadContext;

/**
 * This is a Beanshell command. Its lowercase class name is the name scripts call it by.
 */
public class getContext
{
    /**
     * Класс, представляющий контекст скрипта.
     */
    public static class ScriptingContext extends ThreadContext
    {
        private static final Logger logger = LogManager.getLogger();

        /**
         * Используемый конфигурационный объект с настройками биллинга.
         */
        public final Setup setup;

        /**
         * Используемое подключение к БД.
         */
        public final Connection con;

        /**
         * Используемый логгер
         */
        public final Logger log;

        /**
         * Конструктор.
         * @param setup
         * @param con
         * @param log
         */
        public ScriptingContext(final Setup setup, final Connection con, final Logger log)
        {
            this.setup = setup;
            this.con = con;
            this.log = log;
        }
    }

    /**
     * Метод, возвращающий контекст скрипта.
     *
     * @param env интерпретатора скрита.
     * @throws URISyntaxException
     * @throws UtilEvalError
     * @throws EvalError
     */
    public static Object invoke(Interpreter env, CallStack callstack) throws URISyntaxException, UtilEvalError, EvalError
    {
        // The connection is the one bound to the current thread by Scripting. It is null if no
        // connection was bound on this thread.
        return new ScriptingContext(
                Setup.getSetup(),
                Scripting.threadConnection.get(),
                ScriptingContext.logger);
    }

}
