/*
 * Base for loader utilities. The constructor captures the server setup and the database connection
 * of the current thread's context, which subclasses use directly through con. Services are fetched
 * from the server context on demand with id 0. deleteParameter relies on getTableName to map a
 * parameter id to its storage table; only two parameter types have a table here.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public abstract class LoaderBase
    extends BGLogger
    implements LoaderUtil
{
    /**
     * Taken when the instance is built, so a loader must be constructed on a thread that already
     * has a server context.
     */
    protected ServerContext context = (ServerContext) ServerContext.get();
    protected Setup setup = null;
    /**
     * Borrowed from the thread's connection set; the loader uses it without closing it.
     */
    protected Connection con = null;

    private EntityService entityService = null;
    private ContractService contractService = null;
    private ContractParameterService contractParameterService = null;
    private ContractParameterServiceOld contractParameterServiceOld = null;

    protected LoaderBase() {
        this.setup = Setup.getSetup();
        con = ((ServerContext)ThreadContext.get()).getConnectionSet().getConnection();
    }

    protected EntityService getEntityService() throws BGException {
        return Optional.ofNullable(entityService).orElse(entityService = context.getService(EntityService.class, 0));
    }

    protected ContractService getContractService() throws BGException {
        return Optional.ofNullable(contractService).orElse(contractService = context.getService(ContractService.class, 0));
    }

    protected ContractParameterService getContractParameterService() throws BGException {
        return Optional.ofNullable(contractParameterService).orElse(contractParameterService = context.getService(ContractParameterService.class, 0));
    }

    protected ContractParameterServiceOld getContractParameterService2()
            throws BGException
    {
        // Fetched on the first call and reused afterwards.
        if( contractParameterServiceOld == null ) {
            contractParameterServiceOld = context.getService(ContractParameterServiceOld.class, 0);
        }
        return contractParameterServiceOld;
    }

    /**
     * Removes the values of this parameter for every contract at once. Parameters whose type has
     * no table here are left untouched.
     */
    protected void deleteParameter(int parameterId)
            throws Exception
    {
        String tableName = getTableName(parameterId);
        if( tableName != null ) {
            // Only the pid value is bound; the table name comes from the parameter type.
            String query = "DELETE FROM " + tableName + " WHERE pid=?";
            try (PreparedStatement psDelete = con.prepareStatement(query)) {
                psDelete.setInt(1, parameterId);
                psDelete.executeUpdate();
            }
        }
    }

    protected String getTableName(int parameterId)
            throws Exception
    {
        String tableName = null;
        try (ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao(con)) {
            ContractParameterGroupAttr contractParameterGroupAttr = contractParameterGroupAttrDao.get(parameterId);
            // Type 1 maps to the text table and type 5 to the date table; any other type returns
            // null.
            switch (contractParameterGroupAttr.getType()) {
                case 1:
                    tableName = ContractParameterPrefType.TYPE_TEXT.getTableName();
                    break;
                case 5:
                    tableName = ContractParameterPrefType.TYPE_DATE.getTableName();
                    break;
                default:
            }
        }
        return tableName;
    }
}
