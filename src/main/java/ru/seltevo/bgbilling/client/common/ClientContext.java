/*
 * Keeps session settings and caches of web-service proxies and directories in static state shared
 * by every instance, plus per-context module, module code, contract, resource bundle name and
 * customer JSON. setConnection must come first: it stores the server URL and credentials, installs
 * a default Authenticator and clears both caches; until then getPort throws IllegalStateException.
 * getPort builds an endpoint address from the server URL, WS_PATH and WSClient.getPath and creates
 * one proxy per address through createPort, which reads the service description to find the
 * service name. A static stack of contexts, locked on itself, tracks the current one.
 */
package ru.seltevo.bgbilling.client.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebServiceException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.common.TypeArgumentsJAXBContextFactory;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Контекст клиентской панели: модуль, код модуля, договор, ресурсы; выдает клиентские прокси
 * веб-сервисов сервера.
 */
public class ClientContext
{
	/**
	 * Адрес сервера (http://host:port/bgbilling), пользователь и пароль текущего сеанса.
	 */
	private static volatile String serverUrl;
	private static volatile String user;
	private static volatile String password;

	/**
	 * Путь веб-сервисов относительно адреса сервера.
	 */
	private static final String WS_PATH = "/ws";

	/**
	 * WSDL 1.1 namespace, used to find the service element in the fetched description.
	 */
	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

	/**
	 * Proxies keyed by full endpoint address; each proxy keeps the credentials it was built with,
	 * which is why setConnection clears this map.
	 */
	private static final Map<String, Object> ports = new ConcurrentHashMap<>();

	/**
	 * Keyed by "<item class name>/<moduleId>" and shared by all contexts; an entry is built with
	 * whichever context first asks for it.
	 */
	private static final Map<String, Directory<?>> directories = new ConcurrentHashMap<>();

	/**
	 * ArrayDeque is not thread-safe, so every access below synchronizes on it.
	 */
	private static final Deque<ClientContext> stack = new ArrayDeque<>();

	/**
	 * Context for module "kernel" with module code 0, contract 0 and no resource bundle name.
	 */
	private static final ClientContext kernelContext = new ClientContext( "kernel", 0, 0, null );

	private final String module;
	private final int moduleId;
	private int contractId;
	private final String rbName;
	private JSONObject customer;

	public ClientContext( String module, int moduleId, int contractId, String rbName )
	{
		this( module, moduleId, contractId, rbName, null );
	}

	public ClientContext( String module, int moduleId, int contractId, String rbName, JSONObject customer )
	{
		this.module = module;
		this.moduleId = moduleId;
		this.contractId = contractId;
		this.rbName = rbName;
		this.customer = customer;
	}

	/**
	 * Параметры сеанса, задаются после входа.
	 */
	public static void setConnection( String serverUrl, String user, String password )
	{
		ClientContext.serverUrl = serverUrl;
		ClientContext.user = user;
		ClientContext.password = password;
		// схемы описаний сервисов сервер отдает только пользователю сеанса
		Authenticator.setDefault( new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication( user, password.toCharArray() );
			}
		} );
		// Proxies are rebuilt with the new credentials and directories reload on next use.
		ports.clear();
		directories.clear();
	}

	public static String getServerUrl()
	{
		return serverUrl;
	}

	public static String getUser()
	{
		return user;
	}

	public static String getPassword()
	{
		return password;
	}

	public static ClientContext getKernelContext()
	{
		return kernelContext;
	}

	/**
	 * Текущий контекст (вершина стека), либо null.
	 */
	public static ClientContext get()
	{
		synchronized( stack )
		{
			return stack.peek();
		}
	}

	public static void push( ClientContext context )
	{
		synchronized( stack )
		{
			stack.push( context );
		}
	}

	public static ClientContext pop()
	{
		synchronized( stack )
		{
			// poll rather than pop, so an empty stack yields null instead of an exception.
			return stack.poll();
		}
	}

	public String getModule()
	{
		return module;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public String getRbName()
	{
		return rbName;
	}

	public JSONObject getCustomer()
	{
		return customer;
	}

	public void setCustomer( JSONObject customer )
	{
		this.customer = customer;
	}

	private JSONObject getCustomerObject()
	{
		// The customer JSON may wrap its data under a "customer" key or be that object itself; the
		// inner object is preferred when present.
		if( customer == null )
		{
			return null;
		}
		JSONObject object = customer.optJSONObject( "customer" );
		return object != null ? object : customer;
	}

	public int getCustomerId()
	{
		JSONObject object = getCustomerObject();
		// 0 when there is no customer or no "id" key.
		return object != null ? object.optInt( "id", 0 ) : 0;
	}

	public long getCustomerAccount()
	{
		JSONObject object = getCustomerObject();
		return object != null ? object.optLong( "account", 0 ) : 0;
	}

	/**
	 * Справочник элементов класса itemClass модуля moduleId (кэшируется).
	 */
	@SuppressWarnings( "unchecked" )
	public <K extends Id> Directory<K> getDirectory( Class<K> itemClass, int moduleId )
		throws BGException
	{
		// One ClientDirectory per item class and module code, created on first request; later
		// calls return the cached instance until setConnection clears the map.
		return (Directory<K>)directories.computeIfAbsent( itemClass.getName() + "/" + moduleId,
			key -> new ClientDirectory<>( this, itemClass, moduleId ) );
	}

	public <K extends Id> Directory<K> getDirectory( Class<K> itemClass )
		throws BGException
	{
		// Uses this context's module code.
		return getDirectory( itemClass, moduleId );
	}

	public <T> T getPort( Class<T> serviceClass )
	{
		return getPort( serviceClass, moduleId );
	}

	public <T> T getWebService( Class<T> serviceClass )
	{
		// Both getWebService variants delegate to getPort unchanged.
		return getPort( serviceClass, moduleId );
	}

	public <T> T getWebService( Class<T> serviceClass, int moduleId )
	{
		return getPort( serviceClass, moduleId );
	}

	/**
	 * Клиентский прокси сервиса сервера (&lt;адрес&gt;/ws/&lt;пакет без .common.service&gt;/[&lt;mid&gt;/]&lt;Сервис&gt;,
	 * {@link WSClient#getPath(Class, int)}) с учетными данными сеанса (HTTP Basic).
	 */
	public <T> T getPort( Class<T> serviceClass, int moduleId )
	{
		// Checked before the null URL would be concatenated into an address.
		if( serverUrl == null )
		{
			throw new IllegalStateException( "Нет соединения с сервером" );
		}
		String address = serverUrl + WS_PATH + WSClient.getPath( serviceClass, moduleId );
		// computeIfAbsent is atomic per key in ConcurrentHashMap, so concurrent callers for one
		// address share one proxy; the cast checks the cached object against the requested
		// interface.
		return serviceClass.cast( ports.computeIfAbsent( address, key -> createPort( serviceClass, key ) ) );
	}

	/**
	 * Прокси по описанию сервиса (&lt;адрес&gt;?wsdl): имя сервиса - из описания, порт - по интерфейсу;
	 * JAXB-контекст, как у сервера, знает классы из аргументов типа (SearchResult&lt;T&gt;, List&lt;T&gt;).
	 */
	private static <T> T createPort( Class<T> serviceClass, String address )
	{
		try
		{
			// The service description is read from the endpoint address with the "?wsdl" query.
			URL wsdl = URI.create( address + "?wsdl" ).toURL();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( true );
			// External entities, external DTD loading, XInclude and entity expansion are switched
			// off, so parsing reads only the fetched document.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			factory.setXIncludeAware( false );
			factory.setExpandEntityReferences( false );
			Document doc;
			try( InputStream in = wsdl.openStream() )
			{
				doc = factory.newDocumentBuilder().parse( in );
			}
			Element root = doc.getDocumentElement();
			// Takes the first WSDL service element; item(0) returns null when there is none, which
			// is reported below.
			Element serviceElement = (Element)root.getElementsByTagNameNS( WSDL_NS, "service" ).item( 0 );
			if( serviceElement == null )
			{
				throw new WebServiceException( "Сервис не найден: " + address );
			}
			// The service QName combines the root's targetNamespace with the service element's
			// name attribute.
			Service service = Service.create( wsdl, new QName( root.getAttribute( "targetNamespace" ), serviceElement.getAttribute( "name" ) ) );
			T port = service.getPort( serviceClass, TypeArgumentsJAXBContextFactory.feature( serviceClass ) );

			Map<String, Object> requestContext = ((BindingProvider)port).getRequestContext();
			// The endpoint is set explicitly to the address used to fetch the description.
			requestContext.put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address );
			// Credentials are copied now, so a cached proxy keeps the values current when it was
			// created.
			requestContext.put( BindingProvider.USERNAME_PROPERTY, user );
			requestContext.put( BindingProvider.PASSWORD_PROPERTY, password );
			return port;
		}
		catch( IOException | ParserConfigurationException | SAXException ex )
		{
			// Checked I/O and XML errors are wrapped in the unchecked WebServiceException, with
			// the address in the message.
			throw new WebServiceException( "Сервис недоступен: " + address + ": " + ex.getMessage(), ex );
		}
	}
}
