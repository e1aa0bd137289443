/*
 * Base panel for tabs of the contract editor. init copies the module, module id and contract id
 * from the editor, falling back to "contract" when no module is known. getBytes posts an action as
 * a URL-encoded form to the server's /executer address and returns the raw response bytes. On any
 * failure it shows an error dialog and returns null.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Панель вкладки редактора договора: модуль, код модуля и договор берутся из редактора.
 */
public class ContractPanel
	extends BGPanel
{
	/**
	 * Set by init; it stays null until init is called, or when init receives null.
	 */
	protected ContractEditor editor;

	public ContractPanel()
	{
		super();
	}

	/**
	 * Привязка панели к редактору договора.
	 */
	public void init( ContractEditor editor )
	{
		this.editor = editor;
		if( editor != null )
		{
			// An editor without a module still gives the panel the "contract" module.
			module = editor.getModule() != null ? editor.getModule() : "contract";
			mid = editor.getModuleId();
			contractId = editor.getContractId();
		}
		else if( module == null )
		{
			module = "contract";
		}
		// The resource bundle name is derived from the concrete subclass, and only when none is
		// set yet.
		if( rb_name == null )
		{
			rb_name = ClientUtils.getRBName( getClass() );
		}
	}

	public ContractEditor getEditor()
	{
		return editor;
	}

	public ClientSetup getSetup()
	{
		return ClientSetup.getInstance();
	}

	/**
	 * Does nothing here; subclasses that support copying override it.
	 */
	public void copyItem()
	{
	}

	/**
	 * Ответ XML-действия как есть (например, PDF карточки); при ошибке показывает её и
	 * возвращает null.
	 */
	public byte[] getBytes( Request request )
	{
		// The request is modified in place: when it has no module, it takes the panel's module.
		if( request.getModule() == null )
		{
			request.setModule( module );
		}
		StringBuilder body = new StringBuilder();
		append( body, "module", request.getModule() );
		append( body, "action", request.getAction() );
		// cid and mid are sent only when positive, so a value of 0 leaves the parameter out.
		if( request.getContractId() > 0 )
		{
			append( body, "cid", String.valueOf( request.getContractId() ) );
		}
		if( request.getModuleId() > 0 )
		{
			append( body, "mid", String.valueOf( request.getModuleId() ) );
		}
		// Attributes follow the fixed fields in the map's iteration order. append drops null
		// values.
		for( Map.Entry<String, String> entry : request.getAttributes().entrySet() )
		{
			append( body, entry.getKey(), entry.getValue() );
		}
		// The client's login and password are appended last, as ordinary form fields.
		append( body, "user", ClientContext.getUser() );
		append( body, "pswd", ClientContext.getPassword() );

		try
		{
			HttpRequest httpRequest = HttpRequest.newBuilder( URI.create( ClientContext.getServerUrl() + "/executer" ) )
				.header( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" )
				.POST( HttpRequest.BodyPublishers.ofString( body.toString(), StandardCharsets.UTF_8 ) )
				.build();
			HttpResponse<byte[]> response = HttpClient.newHttpClient().send( httpRequest, HttpResponse.BodyHandlers.ofByteArray() );
			// Anything but HTTP 200 is turned into an IOException, so it takes the same
			// error-dialog path as network failures.
			if( response.statusCode() != 200 )
			{
				throw new IOException( "Сервер ответил кодом " + response.statusCode() );
			}
			return response.body();
		}
		catch( Exception ex )
		{
			if( ex instanceof InterruptedException )
			{
				// Restores the interrupt flag that send cleared, so code further up can still see
				// the interruption.
				Thread.currentThread().interrupt();
			}
			ClientUtils.showErrorMessageDialog( ex );
			return null;
		}
	}

	private static void append( StringBuilder body, String name, String value )
	{
		// Null values are skipped entirely, so no "name=" pair is sent for them.
		if( value == null )
		{
			return;
		}
		// An ampersand is added only between pairs, so the body has none at the start or end.
		if( body.length() > 0 )
		{
			body.append( '&' );
		}
		// Both name and value are URL-encoded as UTF-8, matching the charset in the Content-Type
		// header.
		body.append( URLEncoder.encode( name, StandardCharsets.UTF_8 ) ).append( '=' ).append( URLEncoder.encode( value, StandardCharsets.UTF_8 ) );
	}
}
