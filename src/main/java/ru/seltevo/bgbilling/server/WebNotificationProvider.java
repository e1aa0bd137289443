package ru.seltevo.bgbilling.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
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
            // load is not lost. It may still add entries that the load then repeats.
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
        // appended.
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
     * Appends the fetched notifications to each contract's list. Entries already in the cache are
     * neither replaced nor removed, so a repeated id shows up twice.
     */
    private void updateCache(List<Integer> notificationIds)
    {
        // A null or empty id list skips the database round trip.
        if (Utils.isEmptyCollection(notificationIds))
        {
            return;
        }

        ServerContext context = (ServerContext) ServerContext.get();
        try (Connection connection = context.getConnection())
        {
            for (WebNotification n : new WebNotificationDao(connection).getActualNotificationListByIds(notificationIds))
            {
                // The list created here is a plain ArrayList, so concurrent updates to one
                // contract are not synchronised.
                List<WebNotification> notificationsByContract = cache.computeIfAbsent(n.getContractId(), k -> new ArrayList<>());
                notificationsByContract.add(n);
            }
        }
        catch (SQLException ex)
        {
            logError(ex);
        }
    }
}
