/*
 * Keeps the components of the active license in a map from name to current and maximum contract
 * counts and an availability date, behind one eagerly created instance. The constructor runs init,
 * which clears the map and checks for the license file. The getters read the map under the same
 * lock as init.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Лицензированные компоненты из действующей лицензии (data/lic.properties): число договоров и срок действия по каждому.
 * Данные файла лицензии зашифрованы; расшифровка в этой сборке не поставляется, поэтому лицензированных компонентов нет.
 */
public class Temp
{
    private static final Logger logger = LogManager.getLogger();

    private static final String FILE_LICENSE = "data" + File.separatorChar + "lic.properties";

    /**
     * Created when the class is initialized, so the first getTemp call already sees the result of
     * init.
     */
    private static final Temp TEMP = new Temp();

    /**
     * Компонент лицензии.
     */
    private static class Item
    {
        int currContract;
        int maxContract;
        LocalDate dateAvail;
    }

    /**
     * LinkedHashMap keeps insertion order, which getMName passes on to callers.
     */
    private final Map<String, Item> items = new LinkedHashMap<>();

    private Temp()
    {
        init();
    }

    public static Temp getTemp()
    {
        return TEMP;
    }

    /**
     * Перечитывает лицензию.
     */
    public synchronized void init()
    {
        // Clearing first means a repeated init never keeps entries from an earlier read.
        items.clear();
        // The path is relative, so it resolves against the process's working directory.
        File file = new File( FILE_LICENSE );
        if( !file.exists() )
        {
            logger.warn( "Файл лицензии " + file.getPath() + " не найден: лицензированных компонентов нет" );
        }
        else
        {
            logger.warn( "Лицензия " + file.getPath() + " не прочитана: нет средства расшифровки, лицензированных компонентов нет" );
        }
    }

    /**
     * Названия лицензированных компонентов.
     */
    public synchronized List<String> getMName()
    {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>( items.keySet() );
    }

    public synchronized int getMCurrContract( String name )
    {
        Item item = items.get( name );
        // An unknown name yields 0 here, 0 from getMMaxContract and null from getMDateAvail,
        // rather than an error.
        return item != null ? item.currContract : 0;
    }

    public synchronized int getMMaxContract( String name )
    {
        Item item = items.get( name );
        return item != null ? item.maxContract : 0;
    }

    public synchronized LocalDate getMDateAvail( String name )
    {
        Item item = items.get( name );
        return item != null ? item.dateAvail : null;
    }
}
