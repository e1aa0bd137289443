package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.ParameterMap;

/**
 * Параметры запущенного приложения (сервер, планировщик...).
 */
public class SetupParam
{
    /**
     * Имя приложения: системное свойство application.name, по умолчанию "server".
     */
    public static String getApplicationName()
    {
        return System.getProperty("application.name", "server");
    }

    /**
     * Код приложения: системное свойство application.id, иначе ключ application.id настроек, по умолчанию 0.
     */
    public static int getApplicationId(ParameterMap setup)
    {
        // The system property takes precedence over the settings key.
        String value = System.getProperty("application.id");
        if (value == null && setup != null)
        {
            value = setup.get("application.id", null);
        }
        try
        {
            // Surrounding spaces are allowed, so " 5 " gives 5. A value that does not parse, such
            // as "abc", is treated like a missing one.
            return value == null ? 0 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
