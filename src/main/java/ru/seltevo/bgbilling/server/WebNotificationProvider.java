package ru.seltevo.bgbilling.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.WebNotificationListUpdateEvent;
import ru.seltevo.bgbilling.server.bean.WebNotification;
import ru.seltevo.bgbilling.server.dao.WebNotificationDao;
import ru.seltevo.common.Utils;

/**
 * Singleton cache of actual web notifications grouped by contract id, kept in step by
 * WebNotificationListUpdateEvent.
 */
public class WebNotificationProvider
        extends BGLogger
        implements EventListener<WebNotificationListUpdateEvent>
{
    private static final WebNotificationProvider INSTANCE = new WebNotificationProvider();

    private final Map<Integer, List<WebNotification>> cache = new ConcurrentHashMap<>();

    private WebNotificationProvider()
    {
        try
        {
            // The listener is registered before the initial load, so an update arriving during the
            // load is not lost. It replaces whole lists with the actual ones, so nothing is repeated.
            EventProcessor.getInstance().addListener(this, WebNotificationListUpdateEvent.class);
            reloadCache();
        }
        catch (BGException e)
        {
            // A BGException here fails class initialisation, which makes getInstance unusable for
            // the rest of the JVM.
            throw new RuntimeException(e);
        }
    }

    public static WebNotificationProvider getInstance()
    {
        return INSTANCE;
    }

    public List<WebNotification> getNotifications(int contractId)
    {
        // Returns a fresh copy, so callers may modify it freely. An unknown contract gives an
        // empty list, never null.
        return cache.getOrDefault(contractId, Collections.emptyList()).stream().collect(Collectors.toList());
    }

    public Optional<WebNotification> getFirstNotification(int contractId)
    {
        List<WebNotification> notifications = getNotifications(contractId);
        // The first element is whatever order the DAO produced when the cache was loaded or
        // last updated.
        return notifications.isEmpty() ? Optional.empty() : Optional.of(notifications.get(0));
    }

    @Override
    public void notify(WebNotificationListUpdateEvent webNotificationListUpdateEvent,
                       EventListenerContext ctx) throws Exception
    {
        updateCache(webNotificationListUpdateEvent.getWebNotificationIds());
    }

    private void reloadCache()
    {
        // The cache is cleared before querying, so on an SQLException it stays empty and the error
        // is only logged.
        cache.clear();

        ServerContext context = (ServerContext) ServerContext.get();
        try (Connection connection = context.getConnection())
        {
            cache.putAll(
                    new WebNotificationDao(connection).getActualNotificationList().stream().collect(Collectors.groupingBy(WebNotification::getContractId))
            );
        }
        catch (SQLException ex)
        {
            logError(ex);
        }
    }

    /**
     * Replaces each contract's list with the actual notifications, so changed entries replace the
     * old ones and entries that are no longer actual are removed.
     */
    private synchronized void updateCache(List<Integer> notificationIds)
    {
        // A null or empty id list skips the database round trip.
        if (Utils.isEmptyCollection(notificationIds))
        {
            return;
        }

        ServerContext context = (ServerContext) ServerContext.get();
        try (Connection connection = context.getConnection())
        {
            // Lists in the cache are never modified after they are put; each update swaps in new
            // ones, so readers never see a list change under them.
            Map<Integer, List<WebNotification>> actual = new WebNotificationDao(connection).getActualNotificationList().stream().collect(Collectors.groupingBy(WebNotification::getContractId));
            cache.keySet().retainAll(actual.keySet());
            cache.putAll(actual);
        }
        catch (SQLException ex)
        {
            logError(ex);
        }
    }
}
