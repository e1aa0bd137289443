/*
 * Routes JAX-WS requests to per-module servlet adapters chosen from the request path, and runs
 * each endpoint call inside a server thread context. getTarget parses the path into a ModuleKey,
 * asks the subclass for the endpoint class and URL pattern, builds the adapter from adapterFactory
 * and caches it in adapterMap. clear() drops that cache and replaces the factory under the
 * instance lock; it runs when a script updates or the kernel config (module 0) changes. Calls
 * reach invoke0 through the invoker of ServiceInstanceResolver, which builds a new endpoint
 * instance for each request and derives the module id from the path. invoke0 injects resources,
 * swaps in a ServerContext and restores the parent context afterwards, then maps exceptions to
 * declared faults.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.server.AbstractMultiInstanceResolver;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.Provider;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceInfo;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public abstract class AbstractJaxWsHandler
	extends JaxWSAdapter
{
    protected final Setup setup;

    protected final boolean loggingEnabled;

    /**
     * Replaced by clear(), so getTarget compares its identity to learn whether a clear happened
     * while an adapter was being built.
     */
    private ServletAdapterList adapterFactory;

    public AbstractJaxWsHandler(final ServletContext servletContext) throws BGException
    {
        super(servletContext );

        setup = Setup.getSetup();

        adapterFactory = new ServletAdapterList(servletContext);

        // Subclasses may name their own setup key; with the default null hook, only "ws.log" is
        // read.
        String loggingEnabledParam = getLoggingEnabledParam();
        if (loggingEnabledParam == null)
        {
        	loggingEnabledParam = "ws.log";
        }

        // After a script update every cached adapter is dropped, so the next request rebuilds it
        // from the class that findEndpointClass returns then.
        EventProcessor.getInstance().addListener( new EventListener<ScriptUpdatedEvent>()
        {
			@Override
			public void notify(final ScriptUpdatedEvent e, final EventListenerContext ctx )
				throws BGException
			{
				clear();
			}

		},
		ScriptUpdatedEvent.class);

        EventProcessor.getInstance().addListener( new EventListener<ModuleConfigModifiedEvent>()
        {
			@Override
			public void notify(final ModuleConfigModifiedEvent e, final EventListenerContext ctx )
			{
		        // Only kernel config changes (module id 0) reset the cache; config changes for
		        // other modules leave the adapters in place.
		        if( e.getModuleId() == 0 )
		        {
		        	clear();
		        }
			}

		},
		ModuleConfigModifiedEvent.class);

        // The subclass key is read first, with the "ws.log" value and then 0 as fallbacks; logging
        // is on when the result is above zero. Example: the key is missing and ws.log=1, so the
        // value is 1 and logging is on.
        loggingEnabled = Boolean.valueOf(
        		setup.getInt(
        				loggingEnabledParam,
        				setup.getInt("ws.log", 0)) > 0)
        				;

        // Sets this JAX-WS server logger to OFF, so none of its output is written at any level.
        Logger logger = LogManager.getLogger("com.sun.xml.ws.server.sei.EndpointMethodHandler");
        Configurator.setLevel(logger.getName(), Level.OFF);
    }

    @Override
    protected ServletAdapter getTarget(final String pathInfo,
    		@SuppressWarnings("unused") final HttpServletRequest request)
    {
    	// A path that yields no ModuleKey gives a null target.
    	return Optional.ofNullable(getModuleKey(pathInfo))
    		.map(moduleKey -> getTarget(moduleKey))
    		.orElse(null);
    }

    @Override
    protected ModuleKey getModuleKey( final String pathInfo )
    {
        if( pathInfo != null )
        {
            // A leading slash yields an empty params[0]. "/contract/2/Svc" splits to ["",
            // "contract", "2", "Svc"], giving module id 2, and "/contract/Svc" gives id 0.
            // Trailing empty segments are dropped by split, so "/contract/" has two elements and
            // returns null.
            final String[] params = patternSlash.split( pathInfo );
            if( params.length >= 4 )
            {
                final String module = params[1];
                final int moduleId = Utils.parseInt( params[2] );
                final String service = params[3];

                return new ModuleKey(module, moduleId, service);
            }
            else if( params.length >= 3 )
            {
                final String module = params[1];
                final String service = params[2];

                return new ModuleKey(module, 0, service);
            }
        }

        return null;
    }

    protected abstract Class<?> findEndpointClass( final ModuleKey moduleKey );
    protected abstract String getUrlPatternName( final ModuleKey moduleKey, final Class<?> implementorClass );

    private Map<ModuleKey, ServletAdapter> adapterMap = new ConcurrentHashMap<ModuleKey, ServletAdapter>();

    /**
     * Returns the cached adapter for the key or builds one. It returns null when the service name
     * has a dot, when no endpoint class is found, or when the factory creates no adapter.
     */
    private ServletAdapter getTarget(final ModuleKey moduleKey)
    {
    	if (moduleKey.service != null && moduleKey.service.contains(".") )
    	{
    		return null;
    	}

    	ServletAdapter target = adapterMap.get(moduleKey);
    	if( target == null )
    	{
    		if (adapterMap.containsKey(moduleKey))
    		{
    			return null;
    		}

    		ServletAdapterList factory = null;
    		// The endpoint class is looked up outside the lock; only adapter creation and caching
    		// are serialized.
    		final Class<?> implementorClass = findEndpointClass( moduleKey );
    		getLogger().debug( "getTarget: implementorClass = {}", implementorClass );

	        if( implementorClass != null )
	        {
	            synchronized( this )
	            {
	                // Remembers which factory built this adapter, so a clear() that runs before
	                // caching can be detected below.
	                factory = adapterFactory;
	                target = factory.createAdapter( moduleKey.service, getUrlPatternName(moduleKey, implementorClass), createWsEndpoint( implementorClass ) );
	            }

	            if( target == null )
	            {
	                getLogger().warn( "getTarget: Target not found for {} (but class exist)", moduleKey );
	            }
	        }
	        else
	        {
	            getLogger().warn( "getTarget: Class not found for {}", moduleKey );
	        }

	        getLogger().debug( "getTarget: moduleKey = {}; target = {}", moduleKey, target );

	        if( target != null )
	        {
	        	synchronized( this )
	        	{
	        		// If clear() swapped the factory in the meantime, the adapter still serves
	        		// this request but is not cached, and the next request rebuilds it.
	        		if( factory == adapterFactory )
	        		{
	        			adapterMap.put( moduleKey, target );
	        		}
	        	}
	        }
    	}

        return target;
    }

    protected void inject( final Object target, final WebServiceContext wsc, final MessageContext mc )
    	throws IllegalArgumentException, IllegalAccessException
    {
        Class<?> clazz = target.getClass();
        while( clazz != Object.class )
        {
            for( final Field field : clazz.getDeclaredFields() )
            {
                final Resource resource = field.getAnnotation( Resource.class );

                if( resource != null )
                {
                    final Class<?> resourceClass = resource.type() != Object.class? resource.type() : field.getType();

                    if( WebServiceContext.class.isAssignableFrom( resourceClass ) )
                    {
                        // Public fields are set directly; others are opened by reflection first.
                        if( !field.isAccessible() && (field.getModifiers() & Modifier.PUBLIC) == 0 )
                        {
                            field.setAccessible( true );
                        }

                        field.set( target, wsc );
                    }
                    else if( ServletContext.class.isAssignableFrom( resourceClass ) )
                    {
                        if( !field.isAccessible() && (field.getModifiers() & Modifier.PUBLIC) == 0 )
                        {
                            field.setAccessible( true );
                        }

                        field.set( target, mc.get( MessageContext.SERVLET_CONTEXT ) );
                    }
                }
            }

        	clazz = clazz.getSuperclass();
        }
    }

    /**
     * Runs under the same lock that getTarget uses, so the map reset, the clearing of bound
     * endpoints and the factory swap are seen together by any adapter creation.
     */
    protected void clear()
	{
        synchronized( this )
        {
    		adapterMap.clear();
    		servletContainer.getModule().getBoundEndpoints().clear();
    		adapterFactory = new ServletAdapterList(servletContext);
        }
	}

    protected <T> Object invoke(
    		final String module,
    		final String midString,
    		final Integer userId,
    		final InstanceResolver<T> resolver,
    		final Class<T> clazz,
    		final WebServiceContext wsc,
    		final MessageContext mc,
    		final Packet p,
    		final Method m,
    		final Object[] args
    		) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
    	return invoke0(module, midString, userId, resolver, clazz, wsc, mc, p, m, args);
    }

    private <T> Object invoke0(
    		final String module,
    		final String midString,
    		final Integer userId,
    		final InstanceResolver<T> resolver,
    		final Class<T> clazz,
    		final WebServiceContext wsc,
    		final MessageContext mc,
    		final Packet p,
    		final Method m,
    		final Object[] args
    		) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
        // The id string is parsed with 0 as the fallback.
        int moduleId = Utils.parseInt(midString, 0);

        // Each call works on the instance returned by the resolver; for ServiceInstanceResolver
        // that is a new instance per request.
        final T instance = resolver.resolve( p );
        final ServiceInfo<T> helper = ServiceInfo.getServiceHelper( clazz );

        try
        {
	        // The logged time covers resource injection as well as the call itself.
	        final long time = System.currentTimeMillis();

	        inject( instance, wsc, mc );

	    	// The caller's thread context is saved so the finally block can restore it even when
	    	// the call throws. ctx is destroyed only if its construction succeeded.
	    	final ThreadContext parent = ThreadContext.get();
	    	ServerContext ctx = null;
	    	try
	    	{
	    		ctx = new ServerContext( setup, moduleId, userId );
	    		ctx.init();
	    		ThreadContext.set(ctx);

	            final Object result = helper.invoke( ctx, setup, instance, m, args, moduleId, userId );

	            if( getLogger().isDebugEnabled() )
	            {
	                getLogger().debug( "executing "+clazz.getName()+"."+m.getName()+"; time => "+(System.currentTimeMillis()-time)+" ms." );
	            }

	            return result;
	    	}
	    	finally
	    	{
	    		if( ctx != null )
	    		{
	    			ctx.destroy();
	    		}

	    		ThreadContext.set(parent);
	    	}
        }
        catch (final InvocationTargetException ex)
        {
			Throwable cause = ex.getCause();
			// BGMessageException causes are not logged as errors, but they still go through the
			// fault mapping.
			if (!(cause instanceof BGMessageException))
			{
				logError("error executing " + clazz.getName() + "." + m.getName(), ex);
			}

			// The fault is rethrown, and it may be rewrapped so that its class matches a declared
			// exception type.
			throw declaredFault(m, ex);
		}
    }

    /**
     * JAX-WS knows a fault only by the exact declared class: an undeclared subclass (BGMessageException from a method
     * declaring BGException) would reach the client as a generic fault, so its message goes as BGException.
     */
    protected static InvocationTargetException declaredFault(final Method m, final InvocationTargetException ex)
    {
		final Throwable cause = ex.getCause();
		// Example: m declares BGException and the cause is BGMessageException, which is not
		// declared, so a new BGException with the same message and the original as its cause is
		// returned. A declared subclass, or a method that does not declare BGException, keeps ex
		// unchanged.
		if (cause instanceof BGException && cause.getClass() != BGException.class
			&& !Arrays.asList(m.getExceptionTypes()).contains(cause.getClass()) && Arrays.asList(m.getExceptionTypes()).contains(BGException.class))
		{
			return new InvocationTargetException(new BGException(cause.getMessage(), cause));
		}
		return ex;
    }

    /**
     * Same as the plain invoke, but invoke0 runs under Subject.doAs, so the call sees the given
     * subject.
     */
    protected <T> Object invoke(
    		final String module,
    		final String moduleId,
    		Integer userId,
    		final InstanceResolver<T> resolver,
    		final Class<T> clazz,
    		final WebServiceContext wsc,
    		final MessageContext mc,
    		final Packet p,
    		final Method m,
    		final Object[] args,
    		Subject subject
    		) throws InvocationTargetException
    {
        try
        {
        	// Unboxed before the action is built; a null userId throws NullPointerException here,
        	// before the subject is applied.
        	int userIdValue = userId;

			return Subject.doAs( subject, new PrivilegedExceptionAction<Object>()
			{
				@Override
				public Object run() throws Exception
				{
					return invoke0( module, moduleId, userIdValue, resolver, clazz, wsc, mc, p, m, args );
				}
			});
		}
        catch (final PrivilegedActionException e)
        {
        	// doAs wraps the checked exceptions of run in PrivilegedActionException; the cause is
        	// unwrapped and rethrown as InvocationTargetException.
        	throw (InvocationTargetException)e.getCause();
		}
    }

    @Override
    protected <T> InstanceResolver<T> createInstanceResolver( final Class<T> clazz )
    {
        // A resolver declared by annotation on the class is preferred; otherwise a new instance is
        // created for each request.
        InstanceResolver<T> resolver = createFromInstanceResolverAnnotation( clazz );
        if( resolver == null )
        {
            resolver = new ServiceInstanceResolver<T>( clazz );
        }
        return resolver;
    }

    protected final static Pattern patternSlash = Pattern.compile( "/" );

    /**
     * Creates one endpoint instance per request. Its invoker takes the module and module id from
     * the request path and sends each call through invoke with user id 0.
     */
    private class ServiceInstanceResolver<T>
    	extends AbstractMultiInstanceResolver<T>
    {
        public ServiceInstanceResolver(final Class<T> clazz)
        {
            super( clazz );
        }

        @Override
        public T resolve(final Packet request)
        {
            return createNewInstance( clazz );
        }

        @Override
        public Invoker createInvoker()
        {
            return new Invoker()
            {
                private WebServiceContext wsc;

                // Keeps the web service context, because invoke reads the message context and path
                // from it on every call.
                public void start( final WSWebServiceContext wsc, final WSEndpoint endpoint )
                {
                    ServiceInstanceResolver.this.start(wsc, endpoint);
                    this.wsc = wsc;
                };

                public void dispose()
                {
                    ServiceInstanceResolver.this.dispose();
                };

                public Object invoke(final Packet p, final Method m, final Object... args)
                    throws InvocationTargetException, IllegalAccessException
                {
                    final MessageContext mc = wsc.getMessageContext();
                    final String pathInfo = (String) mc.get( MessageContext.PATH_INFO );

                    String moduleId = null;
                    String module = null;

                    if( pathInfo != null )
                    {
                        // With six or more elements the module is in params[2] and the id in
                        // params[3]. Example: "/a/b/c/d/e" gives module "b" and id "c". With four
                        // or five elements, params[1] and params[2] are used. With three, only the
                        // module is set and the id stays null.
                        final String[] params = patternSlash.split( pathInfo );
                        if( params.length >= 6 )
                        {
                            module = params[2];
                            moduleId = params[3];
                        }
                        else if( params.length >= 4 )
                        {
                            module = params[1];
                            moduleId = params[2];
                        }
                        else if( params.length >= 3 )
                        {
                            module = params[1];
                        }
                    }

                    // A module name that matches a plugin gets id "p" plus the plugin UID. Any
                    // other module gets its id parsed as an int and turned back into a string.
                    final BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin( module );
                    if( plugin != null )
                    {
                        moduleId = "p"+plugin.getPluginUID();
                    }
                    else
                    {
                        moduleId = String.valueOf( Utils.parseInt( moduleId ) );
                    }

                    // This invoker always passes user id 0 and takes the overload without a
                    // Subject.
                    return AbstractJaxWsHandler.this.invoke( module, moduleId, Integer.valueOf(0), ServiceInstanceResolver.this, clazz, wsc, mc, p, m, args );
                }

                // Provider endpoints are called directly on a new instance, without resource
                // injection, a ServerContext or fault mapping.
                public <T> T invokeProvider(final Packet p, final T arg)
                {
                    return ((Provider<T>) resolve( p )).invoke( arg );
                }

                @Override
                public String toString()
                {
                    return "Default Invoker over " + ServiceInstanceResolver.this.toString();
                }

            };
        }
    }

    /**
     * Subclasses return a setup key that controls message logging; null means "ws.log" is used.
     */
    protected String getLoggingEnabledParam()
    {
    	return null;
    }

    @Override
    protected boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }
}
