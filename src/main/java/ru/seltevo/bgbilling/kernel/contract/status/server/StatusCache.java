/*
 * Holds the six built-in contract statuses in a single shared instance, keyed by id in insertion
 * order, and answers questions about them. Which statuses may be set by hand, the default for a
 * new contract and the web change rules are read from the kernel setup on each call. The
 * per-module active and suspend sets come from that module's setup, with built-in fallbacks. Lists
 * are new ArrayList copies of the map values, so callers may change the list but share the Status
 * objects.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Справочник статусов договора. Статусы фиксированы; какие из них ставятся вручную, статус по
 * умолчанию и правила смены статуса из личного кабинета берутся из конфигурации ядра.
 */
public class StatusCache
{
    /**
     * These ids are the map keys and the codes used in setup strings such as
     * contract.status.manual.
     */
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_IN_LOCK = 1;
    public static final int STATUS_LOCKED = 2;
    public static final int STATUS_CLOSED = 3;
    public static final int STATUS_SUSPENDED = 4;
    public static final int STATUS_IN_ACTIVATION = 5;

    private static final StatusCache INSTANCE = new StatusCache();

    /**
     * LinkedHashMap keeps the order of the add calls, so every list comes out in id order 0 to 5.
     */
    private final Map<Integer, Status> statusMap = new LinkedHashMap<>();

    private StatusCache()
    {
        add( STATUS_ACTIVE, "Активен" );
        add( STATUS_IN_LOCK, "В отключении" );
        add( STATUS_LOCKED, "Отключен" );
        add( STATUS_CLOSED, "Закрыт" );
        add( STATUS_SUSPENDED, "Приостановлен" );
        add( STATUS_IN_ACTIVATION, "В подключении" );
    }

    private void add( int id, String title )
    {
        statusMap.put( id, new Status().setId( id ).setTitle( title ) );
    }

    public static StatusCache getInstance()
    {
        return INSTANCE;
    }

    public List<Status> getStatusList()
    {
        return new ArrayList<>( statusMap.values() );
    }

    /**
     * Статусы, которые пользователь может установить вручную (contract.status.manual, по умолчанию
     * Активен, Закрыт, Приостановлен).
     */
    public List<Status> getManualStatusList()
    {
        // The setup value is a comma list of ids; the default "0,3,4" gives Active, Closed and
        // Suspended. The loop walks the map, so ids unknown to the map are ignored and the result
        // follows map order, not the order in the setup string.
        Set<Integer> manual = Utils.toIntegerSet( setup().get( "contract.status.manual", "0,3,4" ) );
        List<Status> result = new ArrayList<>();
        for( Status status : statusMap.values() )
        {
            if( manual.contains( status.getId() ) )
            {
                result.add( status );
            }
        }
        return result;
    }

    public String getStatusTitle( int statusId )
    {
        Status status = statusMap.get( statusId );
        // An unknown id gives a marker instead of null. For example, 9 gives "??? [9]".
        return status != null ? status.getTitle() : "??? [" + statusId + "]";
    }

    /**
     * Статус, который получает новый договор (contract.status.default).
     */
    public int getDefaultStatus()
    {
        return setup().getInt( "contract.status.default", STATUS_ACTIVE );
    }

    /**
     * Статусы, при которых модуль считает договор приостановленным: из настройки модуля, иначе
     * Отключен, Закрыт и Приостановлен.
     */
    public Set<Integer> getModuleSuspendStatusSet( int moduleId )
    {
        // A module id of zero or below skips the module setup. A null code string from the module
        // falls back to "2,3,4" as well.
        String codes = moduleId > 0 ? moduleSetup( moduleId ).getContractStatusSuspendCodes() : null;
        return Utils.toIntegerSet( codes != null ? codes : STATUS_LOCKED + "," + STATUS_CLOSED + "," + STATUS_SUSPENDED );
    }

    /**
     * Статусы, при которых услуги модуля активны: из настройки модуля, иначе только Активен.
     */
    public boolean isModuleActiveStatus( int moduleId, int statusId )
    {
        String codes = moduleId > 0 ? moduleSetup( moduleId ).getContractStatusActiveCodes() : null;
        // Unlike the suspend set, the fallback here is status 0 alone. Module codes "0,5" would
        // also make In activation count as active.
        Set<Integer> active = codes != null ? Utils.toIntegerSet( codes ) : Collections.singleton( STATUS_ACTIVE );
        return active.contains( statusId );
    }

    public WebStatusChangeRules getWebStatusChangeRules()
    {
        // A new rules object is built on each call from the setup that Setup.getSetup returns at
        // that moment.
        return new WebStatusChangeRules( setup() );
    }

    private static Setup setup()
    {
        return Setup.getSetup();
    }

    private static ModuleSetup moduleSetup( int moduleId )
    {
        return Setup.getSetup().getModuleSetup( moduleId );
    }
}
