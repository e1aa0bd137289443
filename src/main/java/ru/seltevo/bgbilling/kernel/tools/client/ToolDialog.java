/*
 * Shows the outcome of an asynchronous tool command in a read-only monospaced text pane, or hands
 * it off to the system browser, a telnet client, a ping terminal or a process. setFuture wires the
 * Close button to the future and waits briefly for its result, opening the dialog on a non-blank
 * result or a timeout. handler takes a result string or a failure, moves to the Swing event
 * thread, and either launches a prefixed command and disposes the dialog, or fills the pane and
 * shows it. Both paths share the text pane and the button.
 */
package ru.seltevo.bgbilling.kernel.tools.client;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.TryCall;

public class ToolDialog
    extends BGDialog
{
    /**
     * Prefix that marks a result as a command line to run; exactly its length is cut off before
     * the rest is passed on.
     */
    private static final String COMMAND_EXEC = "exec:";

    private final JTextPane textPane = new JTextPane();

    private final BGButton button = new BGButton( "Закрыть" );

    public ToolDialog( ClientContext context )
    {
        // устанавлием размеры окна
        final GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // The default screen's display mode supplies the size used for the first placement below.
        final DisplayMode dm = graphicsDevice.getDisplayMode();
        final int width = dm.getWidth();
        final int height = dm.getHeight();

        add( getPanel() );

        // Packing first sizes the window to the panel; setting the minimum afterwards grows a
        // smaller packed window to at least 500x400.
        pack();

        setMinimumSize( new Dimension( 500, 400 ) );

        // The unsigned halving puts the top-left corner at the screen centre, e.g. 1920x1080 gives
        // (960, 540), and a non-positive dimension falls back to 0; the next call then places the
        // dialog relative to the client's main frame.
        setLocation( width > 0 ? width >>> 1 : 0, height > 0 ? height >>> 1 : 0 );
        setLocationRelativeTo( BGClient.getFrame() );
    }

    public JPanel getPanel()
    {
        textPane.setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );
        // This placeholder stays until handler replaces it.
        textPane.setText( "Ожидание ответа..." );
        textPane.setEditable( false );

        final JPanel bottomPanel = new JPanel( new FlowLayout() );
        bottomPanel.add( button, BorderLayout.SOUTH );

        final JPanel mainPanel = new JPanel( new BorderLayout() );
        mainPanel.add( BGSwingUtilites.wrapEmptyBorder( new JScrollPane( textPane ), true ), BorderLayout.CENTER );
        mainPanel.add( bottomPanel, BorderLayout.SOUTH );

        return mainPanel;
    }

    public void handler( String result, Throwable ex )
    {
        // Results can arrive on a worker thread, so all pane and window work is queued onto the
        // Swing event thread.
        SwingUtilities.invokeLater( () -> {
            if( ex != null )
            {
                // Wrappers are peeled in a fixed order: the future's CompletionException, then a
                // SOAP fault that carries a cause, then a BGRuntimeException, so the billing
                // exception underneath decides how it is shown.
                Throwable t = ex;

                if( t instanceof CompletionException )
                    t = t.getCause();

                if( t instanceof SOAPFaultException && t.getCause() != null )
                    t = t.getCause();

                if( t instanceof BGRuntimeException )
                    t = t.getCause();

                // Message and access exceptions show only their text; any other failure shows its
                // full stack trace.
                if( t instanceof BGMessageException )
                {
                    textPane.setText( t.getMessage() );
                }
                else if( t instanceof BGIllegalAccessException )
                {
                    textPane.setText( t.getMessage() );
                }
                else
                {
                    textPane.setText( BGException.printStackTraceToString( t ) );
                }

                // A failure opens the dialog even if setFuture never showed it.
                if( !isShowing() )
                    showDialog();
            }
            else if( Utils.notBlankString( result ) )
            {
                // Each prefix is removed by its length ("browse:" and "telnet:" are 7 characters,
                // "ping:" is 5), and the dialog is disposed once the action is launched; a blank
                // result changes nothing.
                if( result.startsWith( "browse:" ) )
                {
                    browse( result.substring( 7 ) );

                    dispose();
                }
                else if( result.startsWith( "telnet:" ) )
                {
                    telnet( result.substring( 7 ) );

                    dispose();
                }
                else if( result.startsWith( "ping:" ) )
                {
                    ping( result.substring( 5 ) );

                    dispose();
                }
                else if( result.startsWith( COMMAND_EXEC ) )
                {
                    // The whole remainder becomes a single array element, so it is not split into
                    // arguments here.
                    String[] command = new String[] { result.substring( COMMAND_EXEC.length() ) };

                    exec( command );

                    dispose();
                }
                else
                {
                    // Only a result that starts exactly with "<html>" switches the pane to HTML
                    // rendering; anything else is shown as plain text.
                    if( result.startsWith( "<html>" ) )
                        textPane.setContentType( "text/html" );

                    textPane.setText( result );
                    if( !isShowing() )
                        showDialog();
                }
            }
        } );
    }

    public void setFuture( Async<String> future )
    {
        // Closing only disposes the window; if the future is still running, the user is warned
        // that the command keeps going.
        button.addActionListener( a -> {
            dispose();

            if( !future.getFuture().isDone() )
                JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Закрытие окна не останавливает выполнение команды!",
                                               "Предупреждение", JOptionPane.WARNING_MESSAGE );
        } );

        // Время для ожидания результата (в секундах).
        final int TIMEOUT = 5;

        String result = null;
        try
        {
            // Blocks the calling thread for up to five seconds; a non-blank result or a timeout
            // shows the dialog, a blank result in time leaves it hidden, and interrupts or
            // execution failures go to an error dialog instead.
            result = future.getFuture().get( TIMEOUT, TimeUnit.SECONDS );

            if( Utils.notBlankString( result ) && !isShowing() )
                showDialog();
        }
        catch( TimeoutException e )
        {
            if( !isShowing() )
                showDialog();
        }
        catch( InterruptedException ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        catch( ExecutionException ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    public void telnet( String telnet )
    {
        TryCall.call( () -> {

            // The last space separates an optional port: "sw1 2323" gives host "sw1" and port
            // 2323, while "sw1", or a space at index 0, uses the whole string and port 21, which
            // is also the fallback given to parseInt.
            int index = telnet.lastIndexOf( ' ' );

            ClientUtils.openTelnet( index > 0 ? telnet.substring( 0, index ) : telnet, index > 0 ? Utils.parseInt( telnet.substring( index + 1 ), 21 ) : 21 );
            } );
    }

    public void ping( String host )
    {
        TryCall.call( () -> {
            // On Windows "-t" keeps ping running until it is stopped; other systems get the plain
            // command.
            boolean win = System.getProperty( "os.name" ).toLowerCase().contains( "win" );
            ClientUtils.openTerminal( win ? "ping -t " + host : "ping " + host );
            } );
    }

    public void browse( String url )
    {
        // The URI is built inside the lambda, so its checked parsing exception is thrown within
        // TryCall.call rather than from browse.
        TryCall.call( () -> ClientUtils.openBrowser( new URI( url ) ) );
    }

    public void exec( String[] command )
    {
        TryCall.call( () -> ClientUtils.exec( command ) );
    }
}
