/*
 * Web service for service specifications and for contract services. Spec reads either run a
 * filtered ServiceSpecDao query or, when no filter is given, go through the directory taken from
 * the container context in init. Spec get, update and delete go through that directory, while
 * moves use a new ServiceDao-free ServiceSpecDao that checks for cycles. Service operations use
 * the ServiceDao returned by getServiceDao, and their exceptions are wrapped into BGException.
 */
package ru.seltevo.oss.systems.inventory.service.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceDao;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceSpecDao;

/**
 * Работа с услугами и справочником услуг.
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.service.common.service.ServiceService")
public class ServiceServiceImpl extends AbstractService implements ServiceService
{
    private ServiceDao serviceDao;
    private Directory<ServiceSpec> serviceSpecDir;

    private ServiceDao getServiceDao()
    {
        return Optional.ofNullable(serviceDao)
                .orElse(serviceDao = new ServiceDao(getConnection()));
    }

    @PostConstruct
    void init() throws BGException
    {
        // The directory is fetched once, for module 0, after construction. Every spec method that
        // uses serviceSpecDir depends on this having run.
        serviceSpecDir = context.getDirectory(ServiceSpec.class, 0);
    }

    public List<ServiceSpec> serviceSpecList(Integer moduleId, Date dateFrom, Date dateTo, String title) throws Exception
    {
        // If no module is given, the service's own moduleId is used when it is positive.
        if (moduleId == null && this.moduleId > 0) {
            moduleId = this.moduleId;
        }
        // Any filter sends the call to a DAO query, and a module of 0 counts as a filter. Example:
        // with no arguments and this.moduleId equal to 0, no filter is set, so all directory items
        // are returned.
        if ((moduleId != null && moduleId >= 0) || dateFrom != null || dateTo != null || !Utils.isBlankString(title)) {
            // The DAO is created for module 0 and closed by try-with-resources when the call
            // returns.
            try (ServiceSpecDao serviceSpecDao = new ServiceSpecDao(getConnection(), 0)) {
                // без модуля - поиск по всем модулям
                return serviceSpecDao.list(moduleId != null ? moduleId : -1, dateFrom, dateTo, title, null);
            }
        } else {
            return this.serviceSpecDir.directoryItems();
        }
    }

    public ServiceSpec serviceSpecTree(Integer moduleId, Date dateFrom, Date dateTo, String title) throws Exception
    {
        List<ServiceSpec> list = serviceSpecList(moduleId, dateFrom, dateTo, title);
        // The root is a new, unsaved spec that exists only to hold the top-level items of the
        // tree.
        ServiceSpec root = new ServiceSpec();
        root.setTitle("Сервисы");
        return TreeUtils.tree(list, root);
    }

    public ServiceSpec serviceSpecGet( int id) throws BGException
    {
        return tryReturn(() -> {
            try {
                return this.serviceSpecDir.getDirectoryItem(id);
            } catch (Throwable t) {
                // sneakyThrow rethrows the original throwable unchanged, including checked
                // exceptions, from inside the lambda.
                throw sneakyThrow(t);
            }
        });
    }

    public int serviceSpecUpdate( ServiceSpec serviceSpec) throws BGException
    {
        return tryReturn(() -> {
            try {
                // Returns the id after saving, which for a new spec is the key generated on
                // insert.
                return this.serviceSpecDir.updateDirectoryItem(serviceSpec).getId();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    public void serviceSpecDelete( int id) throws BGException
    {
        tryCall(() -> {
            this.serviceSpecDir.deleteDirectoryItem(id);
        });
    }

    public void serviceSpecMove( int id,  Set<Integer> ids) throws Exception
    {
        // Validation and the cycle check happen inside move.
        try (ServiceSpecDao serviceSpecDao = new ServiceSpecDao(getConnection(), 0)) {
            serviceSpecDao.move(id, ids);
        }
    }

    @Override
    public List<Service> serviceList(int contractId, int productId) throws Exception {
        return getServiceDao().list(contractId, productId);
    }

    @Override
    public int serviceUpdate(Service service) throws BGException {
        try {
            getServiceDao().update(service);
            // update writes the id into the bean, so this returns the stored id.
            return service.getId();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public void serviceDelete(int contractId, int id) throws BGException {
        try {
            getServiceDao().delete(contractId, id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public void serviceDeleteByProduct(int contractId, int productId) throws BGException {
        try {
            getServiceDao().deleteByProduct(contractId, productId);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Пробрасывает исключение без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so any Throwable, checked or not, is thrown as it
        // is. The RuntimeException return type lets callers write throw sneakyThrow(t) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
