/*
 * Sends one action request to the server's executer endpoint as a UTF-8 form POST and keeps the
 * raw response bytes. The body holds module, action, optional contract and module ids, the request
 * attributes, then the credentials. getDocument and getString read whatever the last postData
 * stored. A single HttpClient is shared by all instances.
 */
package seltevo.billing.module.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Обмен с сервером по старому протоколу: POST параметров XML-действия на &lt;адрес приложения&gt;/executer
 * (пользователь - параметры user и pswd), разбор XML-ответа.
 */
public class TransferData
{
	/**
	 * Shared by all instances; only the connect phase has a 15 second limit.
	 */
	private static final HttpClient httpClient = HttpClient.newBuilder()
		.connectTimeout( Duration.ofSeconds( 15 ) )
		.build();

	private final String serverUrl;
	private final String user;
	private final String password;

	/**
	 * Response of the last postData call; each call replaces it.
	 */
	private byte[] data;

	public TransferData( String serverUrl, String user, String password )
	{
		this.serverUrl = serverUrl;
		this.user = user;
		this.password = password;
	}

	/**
	 * Отправка запроса: module, action, cid, mid и атрибуты запроса, с учетными данными сеанса.
	 */
	public void postData( Request request )
		throws IOException
	{
		StringBuilder body = new StringBuilder();
		append( body, "module", request.getModule() );
		append( body, "action", request.getAction() );
		// Ids of zero or below are left out of the body.
		if( request.getContractId() > 0 )
		{
			append( body, "cid", String.valueOf( request.getContractId() ) );
		}
		if( request.getModuleId() > 0 )
		{
			append( body, "mid", String.valueOf( request.getModuleId() ) );
		}
		for( Map.Entry<String, String> entry : request.getAttributes().entrySet() )
		{
			append( body, entry.getKey(), entry.getValue() );
		}
		// Credentials go last, after the request attributes, so they are always part of the body.
		append( body, "user", user );
		append( body, "pswd", password );

		HttpRequest httpRequest = HttpRequest.newBuilder( URI.create( serverUrl + "/executer" ) )
			.header( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" )
			.POST( HttpRequest.BodyPublishers.ofString( body.toString(), StandardCharsets.UTF_8 ) )
			.build();
		try
		{
			HttpResponse<byte[]> response = httpClient.send( httpRequest, HttpResponse.BodyHandlers.ofByteArray() );
			data = response.body();
			// A non-200 status fails only when the body is empty; an error page with content is
			// stored and returned to the caller.
			if( response.statusCode() != 200 && (data == null || data.length == 0) )
			{
				throw new IOException( "Сервер ответил кодом " + response.statusCode() );
			}
		}
		catch( InterruptedException ex )
		{
			// Restores the interrupt flag before wrapping, so callers up the stack can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new IOException( ex );
		}
	}

	private static void append( StringBuilder body, String name, String value )
	{
		// Null values are skipped entirely, so a parameter with a null value is not sent at all.
		if( value == null )
		{
			return;
		}
		if( body.length() > 0 )
		{
			body.append( '&' );
		}
		// Both parts are form-encoded, for example name "a b", value "x&y" become "a+b=x%26y".
		body.append( URLEncoder.encode( name, StandardCharsets.UTF_8 ) ).append( '=' ).append( URLEncoder.encode( value, StandardCharsets.UTF_8 ) );
	}

	/**
	 * Ответ последнего запроса как XML-документ.
	 */
	public Document getDocument()
		throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware( true );
		// Parsed from the raw bytes, so the XML declaration's encoding is the one used.
		return factory.newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
	}

	/**
	 * Ответ последнего запроса как текст.
	 */
	public String getString()
	{
		return new String( data, StandardCharsets.UTF_8 );
	}
}
