/*
 * Contract for the server side of a billing module. Through these methods the core asks a module
 * to write a contract's data to XML, report a status, react to an event, list object entities,
 * lock or unlock services, name its deployment resources and start. The module code is passed on
 * each call, so one implementation can serve several module instances.
 */
package seltevo.billing.server;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Серверная часть модуля (класс &lt;пакет сервера модуля&gt;.Module).
 */
public interface ApplicationModule
{
    void serializeContract(Connection con, int contractId, int moduleId, XMLStreamWriter tables, boolean onlyCurrent)
        throws Exception;

    String getStatus(Connection con, int moduleId, int contractId)
        throws BGException;

    void moduleAction(ServerContext serverContext, int moduleId, Event event)
        throws Exception;

    List<ModuleEntity> getObjectEntities(Connection con, int moduleId, int objectId)
        throws Exception;

    /**
     * All four lock and unlock methods take the same arguments: connection, module code, contract
     * runtime, balance, limit and a lightweight flag. They differ only by name.
     */
    void lockServiceNow(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight)
        throws BGException;

    void lockService(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight)
        throws BGException;

    void unlockService(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight)
        throws BGException;

    void unlockServiceNow(Connection con, int moduleId, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight)
        throws BGException;

    /**
     * Ресурсы (jar, каталоги) модуля, подключаемые при старте.
     */
    List<URL> getDeployment();

    /**
     * start receives a connection and the module description. It may throw any Exception, like
     * serializeContract, moduleAction and getObjectEntities, while getStatus and the lock methods
     * declare only BGException.
     */
    void start(Connection con, BGModule module)
        throws Exception;
}
