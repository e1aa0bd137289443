/*
 * For a manager class named by a string, finds the public instance methods that the class declares
 * itself and that take no arguments. Each result list is kept in a process-wide map keyed by class
 * name. The class is loaded through DynamicClassManager only on the first request for a name, and
 * later calls return the cached list.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;

/**
 * Методы классов менеджеров устройств, доступные для вызова: открытые методы экземпляра без параметров,
 * объявленные в самом классе. Списки кэшируются по имени класса.
 */
public class DeviceManagerMethodMap
{
    private static final DeviceManagerMethodMap INSTANCE = new DeviceManagerMethodMap();

    private final ConcurrentMap<String, List<DeviceManagerMethod>> map = new ConcurrentHashMap<>();

    public static DeviceManagerMethodMap getInstance()
    {
        return INSTANCE;
    }

    public List<DeviceManagerMethod> getMethodList( String className )
        throws Exception
    {
        List<DeviceManagerMethod> result = map.get( className );
        if( result == null )
        {
            Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
            result = new ArrayList<>();
            // getDeclaredMethods skips inherited methods and gives them in no fixed order, hence
            // the sort below. If loadClass throws, the exception propagates and nothing is cached.
            for( Method method : clazz.getDeclaredMethods() )
            {
                int modifiers = method.getModifiers();
                if( Modifier.isPublic( modifiers ) && !Modifier.isStatic( modifiers ) && method.getParameterCount() == 0 )
                {
                    // Both constructor arguments are the method name.
                    result.add( new DeviceManagerMethod( method.getName(), method.getName() ) );
                }
            }
            result.sort( Comparator.comparing( DeviceManagerMethod::getName ) );
            map.put( className, result );
        }
        return result;
    }
}
