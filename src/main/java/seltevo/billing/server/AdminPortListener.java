/*
 * Listens on a UDP admin port and answers text commands from loopback addresses: "stop", "status",
 * "conpool", and anything else is passed to Application.executeCommonCommand. The constructor
 * resolves the port, binds the socket, preloads the classes the commands need and starts the
 * listener thread itself. On "stop", a shutdown hook is registered to send "OK stopping" back
 * before the JVM exits.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import ru.seltevo.bgbilling.kernel.application.server.Application;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;

public class AdminPortListener
    extends BGLogger
    implements Runnable
{
  private Setup setup;
  private DatagramSocket socket;

  /**
   * A port of 0 or less falls back to the system property, then to setup's "port.admin" (default
   * 2005); if setup is null and the property is absent, the port stays 0 and the socket binds any
   * free port.
   */
  public AdminPortListener(Setup setup, int port) {
      this.setup=setup;

      if( port<=0 ) {
          port=Utils.parseInt( java.lang.System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0 );
      }

      if( port<=0 && setup!=null ) {
          port=setup.getInt("port.admin",2005);
      }

      getLogger().info("Starting listen admin port {}", port);
      try {
          socket=new DatagramSocket(port);
      }
      catch (Exception ex) {
          getLogger().error("Port {} is busy! [{}]", port, ex.toString());

          // A port that cannot be bound ends the process with status 1.
          System.exit(1);
      }
      try
      {
          // Loads these classes now so that a broken classpath ends the process with status 2 at
          // startup rather than during a later command.
          Class.forName("seltevo.billing.common.VersionInfo");
          Class.forName("ru.seltevo.bgbilling.kernel.application.server.Application");
          Class.forName("seltevo.billing.server.Server");
          Class.forName("ru.seltevo.common.TimeUtils");
          Class.forName( OnStopShutdown.class.getName() );

      } catch( ClassNotFoundException ex ) {
          getLogger().error( "Error classpath? not found class: {}", ex.toString() );

          System.exit(2);
      }
      start();
  }
  public void setSetupData(Setup setup)
  {
    this.setup = setup;
  }

  @Override
  public void run() {
    // Commands longer than 100 bytes are truncated; the buffer is reused, and getLength limits
    // each read to the current packet.
    byte[] buffer=new byte[100];
    byte[] data=null;

    while ( true )
    {
        try
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Only loopback senders are served; other packets are logged and dropped without a
            // reply.
            if( packet.getAddress()==null || !packet.getAddress().isLoopbackAddress() ) {
                getLogger().info("Admin command from non-local address {} ignored", packet.getAddress());
                continue;
            }
            data=packet.getData();

            String command = new String(data, 0, packet.getLength(), "ISO-8859-1").trim();
            getLogger().info("Admin command: " + command);
            if (command.equals("stop"))
            {
                try
                {
                    // The reply is sent from the shutdown hook, because System.exit does not
                    // return and nothing after it would run.
                    Shutdown.addOnShutdown(new OnStopShutdown( this, packet ));
                }
                catch( Throwable e ) {
                    e.printStackTrace();
                }

                System.exit(0);
            }
            else if ((command.equals("status")))
            {
                sendResponse( getStatus(), packet );
            }
            else if(command.equals("conpool")) {
                sendResponse(setup.getPoolStackTrace(), packet);
            }
            else {
                String result = Application.executeCommonCommand(command);

                if(result!=null) {
                    sendResponse( result, packet );
                }
                else {
                    sendResponse( "Unknown admin command: "+command, packet );
                }
            }
        }
        catch (Exception ex) {
            getLogger().error("AdminPortListener error", ex);
        }
    }
  }

    private static class OnStopShutdown implements Shutdown.OnShutdown
    {
        private AdminPortListener adminPortListener;
        private DatagramPacket packet;

        public OnStopShutdown( AdminPortListener adminPortListener, DatagramPacket packet )
        {
            this.adminPortListener = adminPortListener;
            this.packet = packet;
        }

        public void onShutdown()
        {
            try
            {
                adminPortListener.sendResponse( "OK stopping", packet );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    private void sendResponse( String responseStr, DatagramPacket inPacket )
        throws Exception
    {
        // The string is cut to 65533 characters; ISO-8859-1 encodes one byte per character, so the
        // datagram stays within UDP's size limit. Characters outside Latin-1 are replaced during
        // encoding.
        final int MAX_SIZE = 65533; // максимальный размер пакета

        if( responseStr.length()>MAX_SIZE )
            responseStr = responseStr.substring(0, MAX_SIZE);

        byte[] responseBytes = responseStr.getBytes("ISO-8859-1");
        DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length, inPacket.getAddress(), inPacket.getPort());
        socket.send(response);
    }

    private String getStatus()
    {
      StringBuffer status = new StringBuffer();
      VersionInfo vi = VersionInfo.getVersionInfo("kernel");
      status.append("BGBillingServer v ").append(vi.getVersionString()).append("\n");
      status.append(ServerUtils.uptimeStatus(Server.START_TIME)).append("\n");
      status.append( Utils.memoryStatus());
      if(setup!=null)
      {
        status.append("\n");
        status.append(setup.getPoolStatus());
      }
      return status.toString();
    }

    /**
     * Runs the receive loop on a new thread named "AdminPortListener"; the constructor already
     * calls this, so calling it again would start a second reader on the same socket.
     */
    public void start()
    {
        new Thread( this, "AdminPortListener" ).start();
    }

}
