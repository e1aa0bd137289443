/*
 * Base class for server-side service implementations, holding the server context, module and user
 * ids, a connection set and the setup. Subclasses reach the database through the connection
 * getters and read configuration through lazily cached lookups: module setup, the user's
 * preferences, and five directories fetched from the context. The package-private fields have no
 * setters here, so same-package code must fill them before any getter that depends on them is
 * used.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.function.TryServerCall;
import ru.seltevo.common.function.TryServerReturn;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class AbstractService extends BGLogger
{
    /**
     * Source of every directory lookup below; it must be set before any directory getter is
     * called.
     */
    protected ServerContext context;

    private Directory<Service> serviceDirectory;
    private Directory<UserInfo> userInfoDirectory;
    private Directory<ChargeType> chargeTypeDirectory;
    private Directory<PaymentType> paymentTypeDirectory;
    private Directory<ReserveType> reserveTypeDirectory;

    /**
     * Only values above 0 let getModuleSetup look up a module setup.
     */
    protected int moduleId;
    protected int userId;
    /**
     * Used by all connection getters and by getContract; those calls fail with a
     * NullPointerException if it was never assigned.
     */
    ConnectionSet connectionSet;
    Setup setup;
    ModuleSetup moduleSetup;
    private Preferences userConfig = null;

    protected static String NO_SELECT = "---";

    protected Setup getSetup()
    {
        return setup;
    }

    /**
     * Loads the module setup on first use and caches it until resetModuleSetup. It returns null
     * while moduleId is 0 or negative, and it also returns null when setup yields null.
     */
    protected ModuleSetup getModuleSetup()
    {
        if (moduleSetup == null && moduleId > 0)
        {
            moduleSetup = getSetup().getModuleSetup(moduleId);
        }
        return moduleSetup;
    }

    /**
     * Clears the cache so the next getModuleSetup call fetches the module setup again from setup.
     */
    protected void resetModuleSetup()
    {
        moduleSetup = null;
    }

    /**
     * Parses the current user's config text, with lines separated by "\r\n", into preferences on
     * first call. The result is then cached for the lifetime of this service object and never
     * refreshed.
     */
    protected Preferences getUserConfig()
    {
        if (userConfig == null)
        {
            userConfig = new Preferences(UserMap.getUser(userId).getConfig(), "\r\n");
        }

        return userConfig;
    }

    protected Connection getConnection()
    {
        return connectionSet.getConnection();
    }

    protected Connection getSlaveConnection()
    {
        return connectionSet.getSlaveConnection();
    }

    protected Connection getTrashConnection(String tableName, int defaultType)
    {
        return connectionSet.getTrashConnection(tableName, defaultType);
    }

    protected ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    /**
     * Reads the contract through the main connection, not the slave one.
     */
    protected Contract getContract(int contractId) throws BGException
    {
        return ContractDao.getContract(getConnection(), contractId);
    }

    /**
     * Runs the lambda directly; a BGException it throws reaches the caller unchanged.
     */
    protected void tryCall(TryServerCall tryCall) throws BGException
    {
        tryCall.call();
    }

    protected <T> T tryReturn(TryServerReturn<T> tryReturn) throws BGException
    {
        return tryReturn.call();
    }

    /**
     * Получение справочника типов платежей
     */
    protected Directory<PaymentType> getPaymentTypeDirectory() throws BGException
    {
        // Every directory is requested from the context with id 0.
        return Optional.ofNullable(paymentTypeDirectory)
                .orElse(paymentTypeDirectory = context.getDirectory(PaymentType.class, 0));
    }

    /**
     * Получение справочника типов расходов
     */
    protected Directory<ChargeType> getChargeTypeDirectory() throws BGException
    {
        return Optional.ofNullable(chargeTypeDirectory)
                .orElse(chargeTypeDirectory = context.getDirectory(ChargeType.class, 0));
    }

    /**
     * Получение справочника типов резерва
     */
    protected Directory<ReserveType> getReserveTypeDirectory() throws BGException
    {
        return Optional.ofNullable(reserveTypeDirectory)
                .orElse(reserveTypeDirectory = context.getDirectory(ReserveType.class, 0));
    }

    /**
     * Получение справочника услуг
     */
    protected Directory<Service> getServiceDirectory() throws BGException
    {
        return Optional.ofNullable(serviceDirectory)
                .orElse(serviceDirectory = context.getDirectory(Service.class, 0));
    }

    /**
     * Получение справочника пользователей
     */
    protected Directory<UserInfo> getUserInfoDirectory() throws BGException
    {
        return Optional.ofNullable(userInfoDirectory)
                .orElse(userInfoDirectory = context.getDirectory(UserInfo.class, 0));
    }
}
