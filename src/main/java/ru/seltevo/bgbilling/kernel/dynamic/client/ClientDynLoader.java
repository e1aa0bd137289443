/*
 * Loads classes whose names start with a configured prefix by fetching their bytes from the
 * DynamicCodeService port, which it takes from the client context, and defining them itself. Every
 * other name goes to the usual lookup through the thread's context class loader. The prefix check
 * runs before any parent lookup, so matching classes come from the service even if the parent
 * could supply them.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.util.Base64;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicSourceData;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;

public class ClientDynLoader extends ClassLoader
{
    private DynamicCodeService dynamicCodeService;
    private String packName;

    public ClientDynLoader(ClientContext clientContext, String packName)
    {
        super(Thread.currentThread().getContextClassLoader());
        this.dynamicCodeService = clientContext.getPort(DynamicCodeService.class);
        this.packName = packName;
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException
    {
        try
        {
            DynamicSourceData dynamicSourceData = dynamicCodeService.getSourceData(name);
            byte[] classData = Base64.getDecoder().decode(dynamicSourceData.getBase64Bytes());
            return defineClass(dynamicSourceData.getClassName(), classData, 0, classData.length);
        }
        catch(Exception ex)
        {
            // Any failure in fetching, decoding or defining is reported only as
            // ClassNotFoundException for the requested name, and the cause is dropped.
            throw new ClassNotFoundException(name);
        }
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        Class<?> result = null;

        if(name.startsWith(packName))
        {
            result = findClass(name);
            if (resolve)
            {
                resolveClass(result);
            }
        }
        else
        {
            result = super.loadClass(name, resolve);
        }

        return result;
    }
}
