/*
 * Implements the shared part of the device service: device groups, device types and devices, with
 * each operation delegating to a DAO or to the device-type directory. Concrete subclasses supply
 * the type directory and the device and device-type DAOs through the abstract getters, while the
 * group DAO is built here from the inherited connection and module id. Most operations run inside
 * the inherited tryReturn or tryCall helpers, and a few call their DAO directly. Two lookups
 * resolve classes by name at run time: device manager methods come from a shared method map, and
 * handler configuration parameters come from reflection.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceGroupDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceManagerMethodMap;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceTypeDao;

public abstract class AbstractDeviceServiceImpl<D extends Device<D, T>, T extends DeviceType> extends AbstractService implements DeviceService<D, T> {
    private DeviceGroupDao deviceGroupDao = null;

    /**
     * Supplies the group DAO, built on the inherited connection and module id, that every group
     * operation below goes through.
     */
    protected DeviceGroupDao getDeviceGroupDao() {
        return Optional.ofNullable(deviceGroupDao)
                .orElse(deviceGroupDao = new DeviceGroupDao(this.getConnection(), this.moduleId));
    }

    @Override
    public DeviceGroup deviceGroupGet(int id) throws BGException {
        return getDeviceGroupDao().get(id);
    }


    @Override
    public DeviceGroup deviceGroupRoot() throws BGException {
        return tryReturn(() -> getDeviceGroupDao().root());
    }

    @Override
    public void deviceGroupDelete(int id) throws BGException {
        tryCall(() -> getDeviceGroupDao().delete(id));
    }

    @Override
    public int deviceGroupUpdate(DeviceGroup deviceGroup) throws BGException {
        // The returned id is read from the passed group after the DAO update has run, not from a
        // value the DAO returns.
        return tryReturn(() -> {
            getDeviceGroupDao().update(deviceGroup);
            return deviceGroup.getId();
        });
    }

    @Override
    public List<T> deviceTypeList() throws BGException {
        return tryReturn(() -> getDeviceTypeDirectory().directoryItems());
    }

    @Override
    public List<IdTitle> deviceTypeTitleList() throws BGException {
        // Takes the same directory items as deviceTypeList and reduces them to id and title pairs
        // through IdTitle.toIdTitle.
        return tryReturn(() -> getDeviceTypeDirectory().directoryItems().stream()
                .map(IdTitle::toIdTitle).toList());
    }

    @Override
    public void deviceTypeDelete(int id) throws Exception {
        // Deletion is refused with a user-facing message while the device DAO lists any device of
        // this type; only an empty list lets the directory item be removed.
        if (getDeviceDao().listByType(id, false).size() > 0)
            throw new BGMessageException("Удаление невозможно, существуют зависимые устройства");

        getDeviceTypeDirectory().deleteDirectoryItem(id);
    }

    @Override
    public int deviceTypeUpdate(T f) throws BGException {
        // Returns the id of the item the directory hands back from the update, not the id of the
        // passed object.
        return tryReturn(() -> getDeviceTypeDirectory().updateDirectoryItem(f).getId());
    }

    @Override
    public D deviceRoot(DeviceTreeFilter filter) throws BGException {
        return tryReturn(() -> getDeviceDao().root(filter));
    }

    @Override
    public void deviceMove(int deviceId, Set<Integer> deviceIds) throws BGException {
        tryCall(() -> getDeviceDao().move(deviceId, deviceIds));
    }

    @Override
    public void deviceDelete(int deviceId) throws Exception {
        getDeviceDao().delete(deviceId);
    }

    @Override
    public List<D> deviceList(int deviceTypeId) throws BGException {
        return tryReturn(() -> getDeviceDao().list(deviceTypeId, false));
    }

    /**
     * Subclasses supply these; the shared operations above reach type and device storage only
     * through these getters.
     */
    protected abstract Directory<T> getDeviceTypeDirectory() throws Exception;

    protected abstract DeviceDao<D, T> getDeviceDao() throws Exception;

    protected abstract DeviceTypeDao<T> getDeviceTypeDao() throws Exception;

    @Override
    public List<DeviceManagerMethod> deviceManagerMethodList(final int deviceTypeId) throws Exception {
        // A missing type or a blank manager class name yields an empty list rather than an error;
        // otherwise the method list comes from the shared map keyed by that class name.
        final T deviceType = deviceTypeGet(deviceTypeId);
        if (deviceType == null) {
            return Collections.emptyList();
        }
        final String className = deviceType.getDeviceManagerClass();
        if (Utils.isBlankString(className)) {
            return Collections.emptyList();
        }
        return DeviceManagerMethodMap.getInstance().getMethodList(className);
    }

    @Override
    public List<ConfigParameter> configParameterList(String handlerClassName) throws BGException, BGMessageException {
        // A null or empty name, or one equal to NO_SELECT after trimming, means no handler is
        // chosen, so no parameters are returned.
        if (Utils.isEmptyString(handlerClassName) || NO_SELECT.equals(handlerClassName.trim()))
            return Collections.emptyList();

        List<ConfigParameter> configParameters = new ArrayList<>();
        try {
            // The handler class is loaded by name at run time and must offer a public no-argument
            // constructor and a public no-argument configParameterList method; a new instance is
            // created just for this call.
            Class clazz = DynamicClassManager.getInstance().loadClass(handlerClassName);

            Method m = clazz.getMethod("configParameterList");
            Object object = clazz.getConstructor().newInstance();
            List<ConfigParameter> handlerConfigParameters = (List<ConfigParameter>) m.invoke(object);
            // Each parameter is tagged with the handler's simple class name before being
            // collected.
            handlerConfigParameters.forEach(param -> param.setHandlerName(clazz.getSimpleName()));
            configParameters.addAll(handlerConfigParameters);
        } catch (Exception ex) {
            // Any failure while loading, instantiating or invoking is logged and not rethrown; the
            // list is filled only in the last step, so the caller then gets an empty list instead
            // of an exception.
            BGLogger.error(ex);
        }

        return configParameters;
    }
}
