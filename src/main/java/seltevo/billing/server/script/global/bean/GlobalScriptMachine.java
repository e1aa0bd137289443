/*
 * Runs one BeanShell-backed ScriptInstance against the connections of a ConnectionSet, capturing
 * what the script prints to out and err in memory, and can record the run in the current month's
 * global script process log. runScript creates the buffers and delegates to runScriptImpl. That
 * method evaluates the script body and then calls main(setup, con, conSlave) if the script defines
 * one. Afterwards runScript sends the captured output to the logger and, on request, writes a log
 * record. Script failures are caught, so the captured output and the stack trace still reach the
 * log.
 */
package seltevo.billing.server.script.global.bean;

import bsh.BshMethod;
import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptLogDao;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

public class GlobalScriptMachine extends BGLogger {

    /**
     * function
     */
    private ScriptInstance function;
    /**
     * connection set
     */
    private ConnectionSet connectionSet;

    /**
     * Any exception while building the debug message is caught and printed, so construction does
     * not fail on it; connectionSet is assigned after that block.
     */
    public GlobalScriptMachine(ScriptInstance function, ConnectionSet connectionSet){
        this.function = function;

        try {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Creating script machine for function: " + function.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.connectionSet = connectionSet;
    }

    /**
     * Выполнить скрипт
     */
    public Object runScript(DefaultServerSetup setup, boolean logProcess) {
        // Holds the writeLog result when logProcess is true and the write succeeds; in every other
        // case it stays null.
        Object result = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream outPrintStream = new PrintStream(out);
        PrintStream errPrintStream = new PrintStream(err);

        StringBuilder warnings = new StringBuilder();
        StringWriter exceptions = new StringWriter();

        // Both connections come from the ConnectionSet and this method does not close them.
        Connection con = connectionSet.getConnection();
        Connection conSlave = connectionSet.getSlaveConnection();
        // Taken before the script runs, so the log record carries the moment the run began.
        Calendar startTime = new GregorianCalendar();

        try {
            try {
                runScriptImpl(setup, con, conSlave, outPrintStream, errPrintStream);

                // Check on deprecated
                ScriptInstance.DeprecatedCheker.checkOnDeprecated(function.getInterpreter(), function, warnings);
            } catch (Throwable ex) {
                // Throwable is caught, so interpreter Errors as well as Exceptions are recorded
                // and do not skip the output handling and log write below.
                getLogger().error("Eval error: " + ex.getMessage(), ex);

                //Записываем события ошибки скрипта всегда
                exceptions.append(ex.getMessage()).append ("\n");
                // The exception text passed to writeLog is the message line followed by the full
                // stack trace; it stays empty when the script succeeds.
                ex.printStackTrace(new PrintWriter(exceptions));
            }
            // Flushes both print streams so everything the script printed is in the byte buffers
            // before their sizes are checked and read.
            outPrintStream.flush();
            errPrintStream.flush();

            if (out.size() > 0) {
                getLogger().info(out.toString());
            }
            if (err.size() > 0) {
                getLogger().error(err.toString());
            }

            // The table follows the month when the run ends, not startTime, so a run that crosses
            // into a new month is stored in the new month's table.
            if (logProcess) {
                String tableName = ServerUtils.getMonthTableName("log_gscript_process", new GregorianCalendar().getTime());
                try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName)) {
                    GlobalScriptLogDao logDao = new GlobalScriptLogDao(trashCon, tableName);
                    result = logDao.writeLog(
                            function.getScript().getTitle(),
                            out.toString(),
                            err.toString(),
                            exceptions.toString(),
                            startTime
                    );
                }
            }

        } catch (Exception ex) {
            // Failures of the logging step itself, such as getting the pooled connection or
            // writing the record, are logged here and leave result null.
            logError(ex);
        }

        return result;
    }

    /**
     * Parameter types that a script's main method must have to be called: (DefaultServerSetup,
     * Connection, Connection).
     */
    private static final Class<?> [] methodOnEventArgs = new Class<?>[]
    {
            DefaultServerSetup.class,
            Connection.class,
            Connection.class
    };

    protected void runScriptImpl(DefaultServerSetup setup, Connection con, Connection conSlave, PrintStream outPrintStream, PrintStream errPrintStream) throws Exception
    {
        Map<String,Object> vars = new HashMap<>();
        vars.put("setup", setup);

        vars.put("con", con);
        vars.put("conSlave", conSlave);

        // Evaluation runs the script's top-level code with setup, con and conSlave bound as
        // variables, and defines any methods the script declares.
        function.eval(outPrintStream, errPrintStream, vars);

        Interpreter it = function.getInterpreter();
        // Only a main with exactly these three parameter types is found; a script without one runs
        // only its top-level code.
        BshMethod method = it.getNameSpace().getMethod("main", methodOnEventArgs);
        if(method != null){
            // The same names are removed from the interpreter before main runs, so inside main
            // they resolve only to its parameters.
            it.unset("setup");

            it.unset("con");
            it.unset("conSlave");

            function.invoke("main", new Object[] {
                    setup,
                    con,
                    conSlave
            }, outPrintStream, errPrintStream);
        }
    }
}
