/*
 * Supplies JAX-WS with a JAXB context factory that adds extra classes to those JAX-WS already
 * binds. The constructor walks the methods of the service interface once. It collects every
 * concrete class that appears inside type arguments of return and parameter types, recursing
 * through nested generics, arrays and wildcard bounds. createJAXBContext then appends those
 * classes and delegates to the default factory. feature wraps a factory so it can be passed when
 * building a client port or a server binding.
 */
package ru.seltevo.bgbilling.kernel.container.ws.common;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.glassfish.jaxb.runtime.api.JAXBRIContext;
import org.glassfish.jaxb.runtime.api.TypeReference;

import com.sun.xml.ws.api.model.SEIModel;
import com.sun.xml.ws.developer.JAXBContextFactory;
import com.sun.xml.ws.developer.UsesJAXBContextFeature;

import jakarta.xml.bind.JAXBException;

/**
 * JAXB-контекст веб-сервиса, который знает и классы из аргументов типа методов интерфейса сервиса
 * (SearchResult&lt;T&gt;, Result&lt;T&gt;...): JAX-WS сам их в контекст не добавляет, и такие ответы не сериализуются.
 * Один и тот же для сервера и клиента.
 */
public class TypeArgumentsJAXBContextFactory
    implements JAXBContextFactory
{
    /**
     * Computed once per factory and reused for every context the runtime asks for.
     */
    private final Set<Class<?>> classes;

    public TypeArgumentsJAXBContextFactory( Class<?> serviceClass )
    {
        this.classes = typeArgumentClasses( serviceClass );
    }

    /**
     * Свойство порта или конечной точки для класса сервиса (интерфейса или реализации с endpointInterface).
     */
    public static UsesJAXBContextFeature feature( Class<?> serviceClass )
    {
        // Each call builds a new factory and so walks the interface again.
        return new UsesJAXBContextFeature( new TypeArgumentsJAXBContextFactory( serviceClass ) );
    }

    @Override
    public JAXBRIContext createJAXBContext( SEIModel sei, List<Class> classesToBind, List<TypeReference> typeReferences )
        throws JAXBException
    {
        // Copies the list so the runtime's own list is not modified. Extra classes are added only
        // when absent, after the classes JAX-WS supplied.
        List<Class> all = new ArrayList<Class>( classesToBind );
        for( Class<?> clazz : classes )
        {
            if( !all.contains( clazz ) )
            {
                all.add( clazz );
            }
        }
        // The default factory does the actual context creation with the extended class list.
        return JAXBContextFactory.DEFAULT.createJAXBContext( sei, all, typeReferences );
    }

    /**
     * Классы из аргументов типа у типов результатов и параметров методов интерфейса сервиса.
     */
    private static Set<Class<?>> typeArgumentClasses( Class<?> serviceClass )
    {
        // For an implementation class with endpointInterface, the interface is scanned; otherwise
        // the class itself is.
        Class<?> sei = WSClient.getServiceInterface( serviceClass );
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        // getMethods also returns methods inherited from superinterfaces.
        for( Method method : sei.getMethods() )
        {
            if( method.getDeclaringClass() == Object.class )
            {
                continue;
            }
            // Only type arguments are gathered, not the outer type. For Result<Page<Bar>> the code
            // adds Page (via its raw type) and Bar, but not Result itself.
            collectArguments( method.getGenericReturnType(), result );
            for( Type type : method.getGenericParameterTypes() )
            {
                collectArguments( type, result );
            }
        }
        return result;
    }

    private static void collectArguments( Type type, Set<Class<?>> result )
    {
        // A plain class or a type variable contributes nothing at this level.
        if( type instanceof ParameterizedType )
        {
            for( Type argument : ((ParameterizedType)type).getActualTypeArguments() )
            {
                collect( argument, result );
            }
        }
        else if( type instanceof GenericArrayType )
        {
            // A generic array such as List<Foo>[] is unwrapped to List<Foo>, and Foo is collected.
            collectArguments( ((GenericArrayType)type).getGenericComponentType(), result );
        }
    }

    private static void collect( Type type, Set<Class<?>> result )
    {
        if( type instanceof Class )
        {
            Class<?> clazz = (Class<?>)type;
            // Array classes are unwrapped to their element class, so Foo[][] contributes Foo.
            while( clazz.isArray() )
            {
                clazz = clazz.getComponentType();
            }
            // интерфейсы JAXB в контекст не берёт, классы java.* он знает сам
            if( !clazz.isInterface() && !clazz.isPrimitive() && !clazz.getName().startsWith( "java." ) )
            {
                result.add( clazz );
            }
        }
        else if( type instanceof ParameterizedType )
        {
            collect( ((ParameterizedType)type).getRawType(), result );
            // Both the raw type and its own arguments are collected, so nesting of any depth is
            // followed.
            collectArguments( type, result );
        }
        else if( type instanceof GenericArrayType )
        {
            collect( ((GenericArrayType)type).getGenericComponentType(), result );
        }
        else if( type instanceof WildcardType )
        {
            // For ? extends Foo the bound Foo is collected. An unbounded ? has the upper bound
            // Object, which the java. filter drops; lower bounds are ignored.
            for( Type bound : ((WildcardType)type).getUpperBounds() )
            {
                collect( bound, result );
            }
        }
    }
}
