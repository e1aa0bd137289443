/*
 * Scans a class once for what a container must do around each instance, then applies it to every
 * object of that class. The constructor walks the class and its superclasses, collecting instance
 * fields marked Resource and no-argument methods marked PostConstruct or PreDestroy. newInstance
 * builds the object, postConstruct fills each collected field according to its declared type and
 * then runs the init methods, and preDestroy runs the teardown methods. Because the scan happens
 * only in the constructor, one instance can serve every bean of the class.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;

/**
 * Описание управляемого объекта (сервиса, действия): внедрение полей с {@link Resource}
 * и вызов методов {@link PostConstruct}/{@link PreDestroy}.
 */
public class ManagedBeanInfo<T>
{
    protected final Class<? extends T> clazz;

    private final List<Field> resourceFields = new ArrayList<Field>();
    private final List<Method> postConstructMethods = new ArrayList<Method>();
    private final List<Method> preDestroyMethods = new ArrayList<Method>();

    public ManagedBeanInfo(Class<? extends T> clazz)
    {
        this.clazz = clazz;
        // The walk runs from the given class upward and stops before Object, so private members
        // declared in superclasses are found too.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (field.isAnnotationPresent(Resource.class) && !Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    resourceFields.add(field);
                }
            }
            for (Method method : c.getDeclaredMethods())
            {
                if (method.getParameterCount() == 0)
                {
                    if (method.isAnnotationPresent(PostConstruct.class))
                    {
                        method.setAccessible(true);
                        // Inserting at the front makes superclass methods, which the walk finds
                        // later, run before subclass ones; teardown methods are appended, so the
                        // subclass ones run first.
                        postConstructMethods.add(0, method);
                    }
                    if (method.isAnnotationPresent(PreDestroy.class))
                    {
                        method.setAccessible(true);
                        preDestroyMethods.add(method);
                    }
                }
            }
        }
    }

    public T newInstance()
        throws ReflectiveOperationException
    {
        // Only a public no-argument constructor is found; any other shape throws
        // NoSuchMethodException.
        return clazz.getConstructor().newInstance();
    }

    /**
     * Внедряет ресурсы (сервисы-интерфейсы, соединение, контекст, DAO с конструктором от Connection)
     * и вызывает методы {@link PostConstruct}.
     */
    public void postConstruct(ServerContext ctx, int moduleId, T bean)
        throws Exception
    {
        for (Field field : resourceFields)
        {
            Class<?> type = field.getType();
            Object value;
            // The branch order matters: an interface that is a Connection falls to the next
            // branch, and a field typed as the context's class or a supertype of it, such as
            // ContainerContext or Object, receives the context itself.
            if (type.isInterface() && !Connection.class.isAssignableFrom(type))
            {
                value = ctx.getService(type, moduleId);
            }
            else if (Connection.class.isAssignableFrom(type))
            {
                value = ctx.getConnection();
            }
            else if (type.isInstance(ctx))
            {
                value = ctx;
            }
            else
            {
                // Any other type must have a public constructor taking a Connection; it is built
                // over the context's current connection.
                value = type.getConstructor(Connection.class).newInstance(ctx.getConnection());
            }
            field.set(bean, value);
        }

        for (Method method : postConstructMethods)
        {
            method.invoke(bean);
        }
    }

    public void preDestroy(T bean)
        throws Exception
    {
        for (Method method : preDestroyMethods)
        {
            method.invoke(bean);
        }
    }
}
