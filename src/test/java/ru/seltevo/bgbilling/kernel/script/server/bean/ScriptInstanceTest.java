/*
 * Runs BeanShell text held in a GlobalScript through ScriptInstance. The tests pass in outside
 * variables, read a variable the script set and call a method it defined. They also check syntax:
 * the static validateScript reports an error as a ValidationException that carries its line.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScript;

/**
 * Скрипт BeanShell: проверка синтаксиса с положением ошибки, вычисление с переменными и вызов метода скрипта.
 */
public class ScriptInstanceTest
{
    @Test
    public void evalAndInvoke()
        throws Exception
    {
        // Three lines: set total from the outside variable base, define twice, print "done".
        GlobalScript script = new GlobalScript().setTitle( "test" ).setScript( "total = base * 2;\nint twice( int v ) { return v * 2; }\nprint( \"done\" );" );

        ScriptInstance instance = new ScriptInstance( script );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream( out, true );
        // One stream serves for both output and errors; base 21 gives total 42.
        instance.eval( print, print, Map.of( "base", 21 ) );

        assertEquals( 42, instance.getInterpreter().get( "total" ) );
        // Called after eval, which defined twice; 21 doubled is 42.
        assertEquals( 42, instance.invoke( "twice", new Object[] { 21 }, print, print ) );
        // trim drops the line end that print adds.
        assertEquals( "done", out.toString().trim() );
    }

    @Test
    public void validationErrorHasPosition()
    {
        GlobalScript script = new GlobalScript().setScript( "a = 1;\nb = ( 2 + ;\n" );

        ScriptInstance.ValidationException e = assertThrows( ScriptInstance.ValidationException.class, () -> ScriptInstance.validateScript( script ) );
        // The error is on the second line, where "( 2 +" has no right operand; lines count from 1.
        assertEquals( 2, e.getBeginLine() );
    }

    @Test
    public void validScriptPasses()
        throws Exception
    {
        // Passing means that no exception is thrown.
        ScriptInstance.validateScript( new GlobalScript().setScript( "void main( setup, con, conSlave ) { print( 1 ); }" ) );
    }
}
