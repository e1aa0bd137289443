/*
 * Base class for global scripts that holds the output and error streams and the launch parameters.
 * A caller can set these before calling execute, and subclasses read them through the getters.
 */
package ru.seltevo.bgbilling.kernel.script.server.dev;

import java.io.PrintStream;

import ru.seltevo.common.ParameterMap;

/**
 * Базовый класс глобальных скриптов: вывод скрипта и параметры запуска.
 */
public abstract class GlobalScriptBase
    implements GlobalScript
{
    /**
     * The streams default to the process console until the setters replace them. params has no
     * default and stays null until set.
     */
    private PrintStream outputStream = System.out;
    private PrintStream errorStream = System.err;
    private ParameterMap params;

    public PrintStream getOutputStream()
    {
        return outputStream;
    }

    public void setOutputStream( PrintStream outputStream )
    {
        this.outputStream = outputStream;
    }

    public PrintStream getErrorStream()
    {
        return errorStream;
    }

    public void setErrorStream( PrintStream errorStream )
    {
        this.errorStream = errorStream;
    }

    public ParameterMap getParams()
    {
        return params;
    }

    public void setParams( ParameterMap params )
    {
        this.params = params;
    }
}
