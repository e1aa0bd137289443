/*
 * Manages device interfaces (ports) and their dated subscriptions through a port DAO and a
 * port-subscription DAO, both created by init after construction, so every other method depends on
 * init having run. Deleting, updating and subscribing check existing subscriptions before writing.
 * A port with any subscriber cannot be deleted, an active subscription blocks moving a port to
 * status 0, and a status-0 port refuses new subscribers. Deletions and full updates publish an
 * interface-modified event after commit, carrying the old and new states. The free-port queries
 * treat a port as free when the subscription DAO lists nothing for it in the requested dates.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.inet.common.bean.InvDevice;
import ru.seltevo.bgbilling.modules.inet.common.service.InetDeviceService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.event.DeviceInterfaceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DevicePortDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DevicePortSubscriptionDao;

/**
 * Сервис управления общими параметрами и связанными с устройствами сущностями.
 *
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService")
public class DeviceInterfaceServiceImpl extends AbstractService implements DeviceInterfaceService {
    private DevicePortDao devicePortDao;
    private DevicePortSubscriptionDao devicePortSubscriptionDao;

    @PostConstruct
    protected void init() {
        // Both DAOs share the connection and module id supplied by the base service.
        devicePortDao = new DevicePortDao(getConnection(), moduleId);
        devicePortSubscriptionDao = new DevicePortSubscriptionDao(getConnection(), moduleId);
    }

    /**
     * @deprecated use {@link #devicePortList(int, boolean)}
     */
    @Deprecated
    @Override
    public List<DeviceInterface> devicePortList(int deviceId) throws BGException {
        // Returns the same list with subscription loading turned off.
        return devicePortList(deviceId, false);
    }

    @Override
    public List<DeviceInterface> devicePortList(int deviceId, boolean loadSubscription) throws BGException {
        return devicePortDao.list(deviceId, -1, true, true, loadSubscription);
    }

    @Override
    public DeviceInterface devicePort(int deviceId, int port)
            throws BGException {
        return devicePortDao.get(deviceId, port);
    }

    @Override
    public void devicePortDelete(int deviceId, int port) throws BGException {
        tryCall(() -> {
            // Subscriptions are listed with null for both dates, and any result at all blocks
            // deletion.
            final List<DevicePortSubscription> subs = devicePortSubscriptionDao.list(deviceId, port, null, null);
            if (subs.size() > 0)
                throw new BGException("На этот интерфейс есть подписчики, удалите вначале их");

            // The old interface is read before the delete, so the event can carry the removed
            // state with null as the new state.
            DeviceInterface oldIface = devicePortDao.get(deviceId, port);
            devicePortDao.delete(deviceId, port);
            context.publishAfterCommit(new DeviceInterfaceModifiedEvent(moduleId, userId, oldIface, null));
        });
    }

    @Override
    public void devicePortUpdate(DeviceInterface port, boolean deviceTypeUpdate) throws BGException {
        tryCall(() -> {
            // The stored port is read before any check; when it is null, neither the title check
            // nor the status check below applies.
            DeviceInterface oldPort = devicePortDao.get(port.getDeviceId(), port.getPort());

            // проверка на уникальность интерфейса
            if (!deviceTypeUpdate) {
                // узнать тип устройства
                InetDeviceService inetDeviceService = context.getService(InetDeviceService.class, moduleId);
                // The device's type, fetched through the inet device service, decides whether a
                // title may change. A title change on an existing port is rejected when
                // isUniqueInterface returns false for that type, and passing deviceTypeUpdate as
                // true skips both the lookup and the check.
                InvDevice invDevice = inetDeviceService.deviceGet(port.getDeviceId());
                if (oldPort != null && !port.getTitle().equals(oldPort.getTitle())
                        && !inetDeviceService.isUniqueInterface(invDevice.getDeviceTypeId()))
                    throw new BGMessageException("Нельзя изменить название интерфейса");
            }

            // если интерфейс переводится в резервный, то проверяем, что нет подписчиков
            if (oldPort != null && oldPort.getStatus() != 0
                    && port.getStatus() == 0) {

                // Moving a port from a non-zero status to status 0 is checked against its
                // subscriptions listed with null dates. Only those whose range
                // TimeUtils.dateInRange reports as containing the current moment block the change.
                // For example, a subscription that ended yesterday lets it through, while one
                // running from last month to next month rejects it.
                final List<DevicePortSubscription> subs = devicePortSubscriptionDao.list(port.getDeviceId(),
                        port.getPort(), null,
                        null);
                boolean notReserve = false;
                Date date = new Date();
                for (DevicePortSubscription devicePort : subs)
                    if (TimeUtils.dateInRange(date, devicePort.getDateFrom(), devicePort.getDateTo()))
                        notReserve = true;

                if (subs.size() > 0 && notReserve)
                    throw new BGException("Вы не можете зарезервировать интерфейс, так как на него есть подписчики ");
            }

            // Listeners receive both the previous stored port and the new one, and only after
            // commit.
            devicePortDao.update(port);
            context.publishAfterCommit(new DeviceInterfaceModifiedEvent(moduleId, userId, oldPort, port));
        });
    }

    @Override
    public void devicePortCommentUpdate(DeviceInterface deviceInterface) throws BGException {
        // Writes only the comment for the given device and port; unlike the full update, it runs
        // no checks and publishes no event.
        devicePortDao.updateDevicePortComment(deviceInterface.getDeviceId(), deviceInterface.getPort(),
                deviceInterface.getComment());
    }

    @Override
    public boolean devicePortSubscribe(int subscriberId, String subscriberTitle, int deviceId, int port, Date dateFrom,
                                       Date dateTo, boolean isInterfacePersonal) throws BGException {

        return tryReturn(() -> {
            // Reuses devicePort, so both a missing port and a status-0 port are rejected with
            // user-facing messages before anything is written.
            final DeviceInterface devicePort = devicePort(deviceId, port);
            if (devicePort == null)
                throw new BGMessageException("Этого интерфейса нет на этом устройтстве ");

            if (devicePort.getStatus() == 0)
                throw new BGMessageException("Этот интерфейс зарезервирован на устройтстве ");

            // Если этот интерфейс использовался, этим пользователем то мы его удалим и добавим новый

            devicePortUnsubscribe(subscriberId);

            // By this point every subscription of this subscriber, on any port, has been removed,
            // so for a personal interface the overlap check counts only other subscribers. Any
            // subscription the DAO lists for this port in the requested dates rejects the request.
            if (isInterfacePersonal) {
                List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, port, dateFrom, dateTo);

                if (subList.size() > 0)
                    throw new BGMessageException("Этот интерфейс используется другими подписчиками");
            }

            // The new subscription goes to the DAO update with id -1; the method returns true
            // whenever no check has failed.
            final DevicePortSubscription result = new DevicePortSubscription().setId(-1).setDeviceId(deviceId)
                    .setPortId(port).setDateFrom(dateFrom).setDateTo(dateTo).setSubscriberId(subscriberId)
                    .setSubscriberTitle(subscriberTitle);
            devicePortSubscriptionDao.update(result);

            return true;
        });
    }

    @Override
    public void devicePortUnsubscribe(int subscriberId) throws BGException {
        tryCall(() -> devicePortSubscriptionDao.deleteBySubscriberId(subscriberId));
    }

    @Override
    public Result<DevicePortSubscription> devicePortSubscriptionList(int deviceId, int port,
                                                                     Date dateFrom, Date dateTo, Page page) throws BGException {

        return devicePortSubscriptionDao.list(deviceId, port, dateFrom, dateTo, page);
    }

    @Override
    public Integer nextFreeInterface(int deviceId, Date dateFrom, Date dateTo) throws BGException {
        // Ports are scanned in the order the port DAO returns them, and the first one with no
        // subscription listed for the requested dates is returned. For example, with ports 1, 2
        // and 3 and only port 1 booked in that range, the result is 2.
        final List<DeviceInterface> portList = devicePortDao.list(deviceId, 1, false,
                false, null);
        devicePortList(deviceId, false);
        Integer port = null;
        for (var iface : portList) {
            final List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, iface.getPort(),
                    dateFrom, dateTo);

            if (subList.size() == 0) {
                port = iface.getPort();
                break;
            }
        }

        // Unlike deviceInterfaceListFree, finding no free port is an error here rather than an
        // empty result.
        if (port == null)
            throw new BGMessageException("Нет свободных интерфейсов в ресурсе ");

        return port;
    }

    @Override
    public List<DeviceInterface> deviceInterfaceListFree(int deviceId, Date dateFrom, Date dateTo, String interfaceTitle)
            throws BGException {
        final List<DeviceInterface> result = new ArrayList<>();
        // The title filter is handed to the port DAO. Each returned port is then kept only when no
        // subscription is listed for it in the requested dates, and an empty result means none is
        // free.
        final List<DeviceInterface> portList = devicePortDao.list(deviceId, 1, true,
                false, interfaceTitle);

        for (var iface : portList) {
            final List<DevicePortSubscription> subList = devicePortSubscriptionDao.list(deviceId, iface.getPort(),
                    dateFrom, dateTo);
            if (subList.size() == 0)
                result.add(iface);
        }

        return result;
    }
}
