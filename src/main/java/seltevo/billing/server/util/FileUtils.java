package seltevo.billing.server.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Данные владельца из действующей лицензии (data/lic.properties). Данные файла лицензии зашифрованы;
 * расшифровка в этой сборке не поставляется, поэтому названия владельца нет.
 */
public class FileUtils
{
    private static final Logger logger = LogManager.getLogger();

    private static final String FILE_LICENSE = "data" + File.separatorChar + "lic.properties";

    /**
     * Built eagerly when the class loads, so the license is read once before first use.
     */
    private static final FileUtils instance = new FileUtils();

    private String title;

    private FileUtils()
    {
        reload();
    }

    public static FileUtils getInstance()
    {
        return instance;
    }

    /**
     * Перечитывает лицензию.
     */
    public synchronized void reload()
    {
        // Cleared first, so a reload never keeps an old owner.
        title = null;
        File file = new File(FILE_LICENSE);
        // Both branches only log a warning, so title stays null after every reload.
        if (!file.exists())
        {
            logger.warn("Файл лицензии " + file.getPath() + " не найден: владельца лицензии нет");
        }
        else
        {
            logger.warn("Лицензия " + file.getPath() + " не прочитана: нет средства расшифровки, владельца лицензии нет");
        }
    }

    /**
     * Название владельца лицензии; null - лицензии нет.
     */
    public synchronized String getTitle()
    {
        return title;
    }
}
