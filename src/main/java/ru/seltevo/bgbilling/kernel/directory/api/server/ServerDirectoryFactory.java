package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Создание серверных представлений справочников по классу элемента (см. {@link ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem}).
 */
public class ServerDirectoryFactory
{
    /**
     * Версия кэша справочника модуля; меняется при каждом изменении справочника.
     */
    public static long getVersion( Class<? extends Id> clazz, int moduleId )
        throws BGException
    {
        return ServerDirectoryInfo.getInstance( clazz ).getCacheVersion( moduleId );
    }

    /**
     * Справочник только для чтения.
     */
    public static <K extends Id> Directory<K> newUnmodifiableDirectory( Class<K> clazz, Connection con, int moduleId, boolean cached )
        throws BGException
    {
        // The DAO is created over con for moduleId and held by the returned view. cached is handed
        // to the view as given.
        ServerDirectoryInfo<K> info = ServerDirectoryInfo.getInstance( clazz );
        return new UnmodifiableServerDirectoryView<K>( info, moduleId, info.newDao( con, moduleId ), cached );
    }
}
