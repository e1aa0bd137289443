/*
 * Checks how TransferManager sends a client XML action and reads the reply. It runs against a JDK
 * HttpServer on a free local port that serves /bgbilling/executer. The handler decodes the form
 * body into received. It answers with an ok document holding one item only for the expected
 * password, and otherwise with an error document. Each test sets the active DBInfo before calling
 * getDocument, and stop shuts the server down and clears it.
 */
package seltevo.billing.module.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import seltevo.billing.module.common.DBInfoManager;

/**
 * XML-действие клиента: параметры запроса на /executer и разбор ответа со статусом.
 */
public class TransferManagerTest
{
	private HttpServer server;
	/**
	 * Filled on the server's thread by the handler and read by the test after getDocument returns;
	 * a new map for each test instance.
	 */
	private final Map<String, String> received = new HashMap<>();

	@BeforeEach
	public void start()
		throws IOException
	{
		// Headless mode, so AWT use in client code needs no display.
		System.setProperty( "java.awt.headless", "true" );
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/bgbilling/executer", exchange -> {
			String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
			for( String pair : body.split( "&" ) )
			{
				// The limit of 2 keeps any '=' inside a value; a pair with no '=' maps to the
				// empty string.
				String[] kv = pair.split( "=", 2 );
				received.put( URLDecoder.decode( kv[0], StandardCharsets.UTF_8 ), kv.length > 1 ? URLDecoder.decode( kv[1], StandardCharsets.UTF_8 ) : "" );
			}
			// Only the pswd parameter decides between the ok reply and the error reply.
			String reply = "secret".equals( received.get( "pswd" ) )
				? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data status=\"ok\"><list><item id=\"1\" title=\"Группа\"/></list></data>"
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data status=\"error\">Неверное имя пользователя или пароль</data>";
			// The byte length, not the character count, goes into the headers because the titles
			// are in Cyrillic.
			byte[] bytes = reply.getBytes( StandardCharsets.UTF_8 );
			exchange.sendResponseHeaders( 200, bytes.length );
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( bytes );
			}
		} );
		server.start();
	}

	@AfterEach
	public void stop()
	{
		server.stop( 0 );
		// Clears the active DBInfo so no later test reaches this stopped server.
		DBInfoManager.getManager().setActiveDBInfo( null );
	}

	private String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/bgbilling";
	}

	@Test
	public void actionSendsParametersAndParsesReply()
	{
		// The user, password and URL of the stub come only from this DBInfo.
		DBInfoManager.getManager().setActiveDBInfo( new DBInfo( url(), "admin", "secret" ) );
		Document doc = TransferManager.getDocument( new Request().setModule( "admin" ).setAction( "GetContractGroupList" )
			.setContractId( 15 ).setAttribute( "mode", 2 ) );

		assertTrue( ClientUtils.checkStatus( doc ) );
		assertEquals( "Группа", doc.getElementsByTagName( "item" ).item( 0 ).getAttributes().getNamedItem( "title" ).getNodeValue() );
		assertEquals( "admin", received.get( "module" ) );
		assertEquals( "GetContractGroupList", received.get( "action" ) );
		// The contract set by setContractId arrives as parameter cid, and the mode attribute
		// arrives as a parameter of its own.
		assertEquals( "15", received.get( "cid" ) );
		assertEquals( "2", received.get( "mode" ) );
		assertEquals( "admin", received.get( "user" ) );
	}

	@Test
	public void refusedLoginIsNotOk()
	{
		DBInfoManager.getManager().setActiveDBInfo( new DBInfo( url(), "admin", "wrong" ) );
		Document doc = TransferManager.getDocument( new Request().setModule( "admin" ).setAction( "MenuAndToolBar" ) );

		assertFalse( ClientUtils.checkStatus( doc ) );
		// With error status, the message is the text of the root element.
		assertEquals( "Неверное имя пользователя или пароль", doc.getDocumentElement().getTextContent() );
	}

	@Test
	public void noServerGivesNoDocument()
	{
		// Nothing listens on port 1. getDocument returns without throwing, and checkStatus reports
		// not ok on what it returns.
		DBInfoManager.getManager().setActiveDBInfo( new DBInfo( "http://127.0.0.1:1/bgbilling", "admin", "secret" ) );
		assertFalse( ClientUtils.checkStatus( TransferManager.getDocument( new Request().setModule( "admin" ).setAction( "MenuAndToolBar" ) ) ) );
	}
}
