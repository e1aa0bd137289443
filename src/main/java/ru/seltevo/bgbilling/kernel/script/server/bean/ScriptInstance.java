/*
 * Wraps one Script together with its own BeanShell Interpreter, which the constructor creates with
 * the dynamic-code class loader and the server command package imported. eval binds caller
 * variables and runs the whole code text in the interpreter namespace. invoke then calls methods
 * that the code declared, because both use the same namespace. validateScript parses code with a
 * separate Parser and no interpreter, and turns parse errors into a ValidationException with a
 * position. DeprecatedCheker inspects the code text and, after eval, the interpreter's variables
 * to report classes marked @Deprecated.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.Parser;
import bsh.Primitive;
import bsh.Token;
import bsh.TokenMgrError;
import bsh.UtilEvalError;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Скрипт BeanShell с его интерпретатором: вычисление кода, вызов методов, проверка синтаксиса.
 * Скрипту доступны классы сервера и динамического кода.
 */
public class ScriptInstance
{
    /**
     * Пакет команд BeanShell сервера (includeBGBS, getContext).
     */
    private static final String COMMANDS_PACKAGE = "ru/seltevo/bgbilling/kernel/script/server/bsh/commands";

    /**
     * Ошибка синтаксиса скрипта с её положением в коде.
     */
    public static class ValidationException
        extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * Positions come from BeanShell tokens. A value of 0 means unknown: validateScript sets
         * columns to 0 when no token is available, and all four to 0 for lexer errors.
         */
        private final int beginLine;
        private final int beginColumn;
        private final int endLine;
        private final int endColumn;

        public ValidationException( String message, int beginLine, int beginColumn, int endLine, int endColumn )
        {
            super( message );
            this.beginLine = beginLine;
            this.beginColumn = beginColumn;
            this.endLine = endLine;
            this.endColumn = endColumn;
        }

        public int getBeginLine()
        {
            return beginLine;
        }

        public int getBeginColumn()
        {
            return beginColumn;
        }

        public int getEndLine()
        {
            return endLine;
        }

        public int getEndColumn()
        {
            return endColumn;
        }
    }

    /**
     * Поиск использования в скрипте устаревших (@Deprecated) классов.
     */
    public static class DeprecatedCheker
    {
        /**
         * Group 1 captures the imported name, static or not, and MULTILINE makes ^ match at each
         * line start. Wildcard imports such as 'import java.util.*;' do not match, because '*' is
         * outside the character class. A static member import such as 'import static
         * java.lang.Math.max;' captures 'java.lang.Math.max', which cannot be loaded as a class
         * and ends in the catch.
         */
        private static final Pattern IMPORT = Pattern.compile( "^\\s*import\\s+(?:static\\s+)?([\\w.$]+)\\s*;", Pattern.MULTILINE );

        /**
         * Дописывает в warnings по строке на каждый устаревший класс: импортированный скриптом
         * или класс значения переменной скрипта.
         */
        public static void checkOnDeprecated( Interpreter interpreter, ScriptInstance instance, StringBuilder warnings )
        {
            // A null script or null code skips only the import scan; variables are still checked
            // below.
            String code = instance.getScript() != null ? instance.getScript().getScript() : null;
            if( code != null )
            {
                Matcher m = IMPORT.matcher( code );
                while( m.find() )
                {
                    try
                    {
                        // Passing false for initialize loads the class without running its static
                        // initializers.
                        Class<?> clazz = Class.forName( m.group( 1 ), false, ScriptInstance.class.getClassLoader() );
                        // Only the annotation on the class itself counts, because @Deprecated is
                        // not inherited; a deprecated superclass or method is not reported.
                        if( clazz.isAnnotationPresent( Deprecated.class ) )
                        {
                            warnings.append( "Используется устаревший класс " ).append( clazz.getName() ).append( "\n" );
                        }
                    }
                    catch( ClassNotFoundException | LinkageError e )
                    {
                        // импорт пакета или несуществующего класса - не проверяется
                    }
                }
            }

            if( interpreter != null )
            {
                // The interpreter namespace holds the variables bound from vars and those the code
                // created. This part therefore gives useful results only after eval has run.
                for( String name : interpreter.getNameSpace().getVariableNames() )
                {
                    try
                    {
                        Object value = interpreter.getNameSpace().getVariable( name );
                        // The runtime class of the value is checked, not the declared type of the
                        // variable. Null values are skipped.
                        if( value != null && value.getClass().isAnnotationPresent( Deprecated.class ) )
                        {
                            warnings.append( "Переменная " ).append( name ).append( " устаревшего класса " )
                                .append( value.getClass().getName() ).append( "\n" );
                        }
                    }
                    catch( UtilEvalError e )
                    {
                        // переменная недоступна
                    }
                }
            }
        }
    }

    /**
     * The interpreter namespace keeps variables and declared methods from eval for later invoke
     * calls. Callers that use one instance concurrently share that state.
     */
    private final Script<?> script;
    private final Interpreter interpreter;

    public ScriptInstance( Script<?> script )
    {
        this.script = script;
        this.interpreter = new Interpreter();
        // This loader makes dynamic-code classes visible to the script.
        this.interpreter.setClassLoader( DynamicClassManager.getInstance().getClassLoader() );
        // This makes the server's BeanShell commands callable by name from script code.
        this.interpreter.getNameSpace().importCommands( COMMANDS_PACKAGE );
    }

    public Script<?> getScript()
    {
        return script;
    }

    public Interpreter getInterpreter()
    {
        return interpreter;
    }

    /**
     * Вычисляет код скрипта; vars - переменные, доступные скрипту (может быть null).
     */
    public void eval( PrintStream out, PrintStream err, Map<String, Object> vars )
        throws EvalError
    {
        // The streams are replaced on every call, so output goes to whatever streams the latest
        // eval or invoke passed.
        interpreter.setOut( out );
        interpreter.setErr( err );
        if( vars != null )
        {
            for( Map.Entry<String, Object> entry : vars.entrySet() )
            {
                // Variables are bound before evaluation so the code can see them. A repeated eval
                // keeps earlier bindings unless a key is set again.
                interpreter.set( entry.getKey(), entry.getValue() );
            }
        }
        // Null code is evaluated as empty text. The source name used in error messages is
        // String.valueOf(script), which is the script's toString: the title for a plain Script,
        // the name for a ScriptLibrary.
        interpreter.eval( new StringReader( script.getScript() != null ? script.getScript() : "" ), interpreter.getNameSpace(), String.valueOf( script ) );
    }

    /**
     * Вызов метода, объявленного в скрипте; метода нет - null. Примитивы BeanShell возвращаются как объекты Java.
     */
    public Object invoke( String methodName, Object[] args, PrintStream out, PrintStream err )
        throws EvalError
    {
        interpreter.setOut( out );
        interpreter.setErr( err );

        Class<?>[] types = new Class<?>[args.length];
        for( int i = 0; i < args.length; i++ )
        {
            // Primitive arguments arrive boxed, so their lookup type is, for example, Integer
            // rather than int.
            types[i] = args[i] != null ? args[i].getClass() : null;
        }

        BshMethod method;
        try
        {
            method = interpreter.getNameSpace().getMethod( methodName, types );
        }
        catch( UtilEvalError e )
        {
            // The lookup error is rethrown as an EvalError carrying only its message, so EvalError
            // stays the method's single checked exception.
            throw new EvalError( e.getMessage(), null, null );
        }

        if( method == null )
        {
            // A missing method and a method that returns null both give the caller null.
            return null;
        }
        return Primitive.unwrap( method.invoke( args, interpreter ) );
    }

    /**
     * Проверка синтаксиса кода скрипта без его выполнения.
     */
    public static void validateScript( Script<?> script )
        throws ValidationException
    {
        // Null code is validated as empty text, which parses without error.
        String code = script.getScript() != null ? script.getScript() : "";
        Parser parser = new Parser( new StringReader( code ) );
        try
        {
            // Parser.Line returns true at end of input. Each parsed statement node is popped so
            // the node stack does not grow while the whole text is read.
            while( !parser.Line() )
            {
                parser.popNode();
            }
        }
        catch( ParseException e )
        {
            // The token after currentToken is the one that failed to parse, so its position is
            // reported. If there is no next token, currentToken itself is used.
            Token token = e.currentToken != null && e.currentToken.next != null ? e.currentToken.next : e.currentToken;
            if( token != null )
            {
                throw new ValidationException( e.getMessage(), token.beginLine, token.beginColumn, token.endLine, token.endColumn );
            }
            // Without any token only the line is known, so both columns are 0.
            throw new ValidationException( e.getMessage(), e.getErrorLineNumber(), 0, e.getErrorLineNumber(), 0 );
        }
        catch( TokenMgrError e )
        {
            // Lexer errors, such as an unclosed string, carry no token here, so all four positions
            // are 0.
            throw new ValidationException( e.getMessage(), 0, 0, 0, 0 );
        }
    }

    @Override
    public String toString()
    {
        return "ScriptInstance[" + script + "]";
    }
}
