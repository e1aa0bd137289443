/*
 * Value key that names a web service by module, module instance id and service. equals and
 * hashCode both use all three fields, so two keys with the same values find the same entry in
 * hash-based maps.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import java.util.Objects;

/**
 * Ключ веб-сервиса из пути запроса: /&lt;module&gt;/[&lt;moduleId&gt;/]&lt;service&gt;.
 */
public class ModuleKey
{
    public final String module;
    public final int moduleId;
    public final String service;

    public ModuleKey(String module, int moduleId, String service)
    {
        this.module = module;
        this.moduleId = moduleId;
        this.service = service;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ModuleKey))
        {
            return false;
        }
        ModuleKey other = (ModuleKey)obj;
        // moduleId is compared first as a plain int. The two strings go through Objects.equals, so
        // two keys with a null module or service still match each other.
        return moduleId == other.moduleId && Objects.equals(module, other.module) && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(module, moduleId, service);
    }

    @Override
    public String toString()
    {
        // moduleId is always printed, so a key with id 0 renders as module/0/service, even where
        // the path form leaves the id out.
        return module + "/" + moduleId + "/" + service;
    }
}
