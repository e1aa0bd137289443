package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Preferences;

/**
 * Настройки сервера из файла свойств (например, data/data.properties).
 * Значение можно переопределить системным свойством с тем же ключом.
 */
public class DefaultServerSetup
    extends Preferences
{
    protected final Map<String, String> data = new ConcurrentHashMap<String, String>();

    /**
     * @param bundleName имя набора через точку: "data.data" - файл data/data.properties
     */
    public DefaultServerSetup(String bundleName)
    {
        load(bundleName.replace('.', '/') + ".properties");
    }

    protected DefaultServerSetup(String dir, String name)
    {
        load(dir + "/" + name + ".properties");
    }

    private void load(String path)
    {
        Properties properties = new Properties();
        try
        {
            File file = new File(System.getProperty("bgbilling.home", "."), path);
            try (InputStream in = file.exists() ? new FileInputStream(file) : getClass().getClassLoader().getResourceAsStream(path))
            {
                if (in == null)
                {
                    throw new IllegalStateException("Не найден файл настроек " + file.getAbsolutePath());
                }
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Ошибка чтения файла настроек " + path, e);
        }

        for (String key : properties.stringPropertyNames())
        {
            data.put(key, properties.getProperty(key).trim());
        }
    }

    @Override
    public String get(String key, String def)
    {
        String value = System.getProperty(key);
        if (value == null)
        {
            value = data.get(key);
        }
        return value != null ? value : def;
    }

    @Override
    public void set(String key, String value)
    {
        if (value == null)
        {
            data.remove(key);
        }
        else
        {
            data.put(key, value);
        }
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet()
    {
        return data.entrySet();
    }
}
