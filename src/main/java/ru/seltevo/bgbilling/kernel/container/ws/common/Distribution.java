/*
 * Maps service interface names to remote server addresses built from a parameter map. Lookups
 * return null for services that have no address.
 */
package ru.seltevo.bgbilling.kernel.container.ws.common;

import java.util.Map;

import ru.seltevo.common.ParameterMap;

/**
 * Распределение сервисов по серверам: ключ ws.distribution.&lt;интерфейс сервиса&gt;=&lt;адрес&gt;.
 * Сервис без адреса выполняется локально.
 */
public class Distribution
{
    public static class Address
    {
        public final String url;

        public Address(String url)
        {
            this.url = url;
        }
    }

    private final Map<String, Address> addressMap = new java.util.HashMap<String, Address>();

    /**
     * Keys are taken exactly as the parameter map supplies them; null or blank values are skipped,
     * so such services get no entry.
     */
    public Distribution(ParameterMap params)
    {
        for (Map.Entry<String, String> e : params.entrySet())
        {
            if (e.getValue() != null && !e.getValue().isBlank())
            {
                // Surrounding spaces are trimmed from the address.
                addressMap.put(e.getKey(), new Address(e.getValue().trim()));
            }
        }
    }

    public Address getAddress(String serviceClassName)
    {
        // Returns null when the service has no address.
        return addressMap.get(serviceClassName);
    }
}
