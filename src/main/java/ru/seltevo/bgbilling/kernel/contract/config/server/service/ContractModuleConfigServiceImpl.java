/*
 * Exposes contract module settings as a web service: each call builds a ContractModuleConfigDao
 * over getConnection() for the requested module id and delegates to it. Both bodies run inside
 * tryReturn. Any throwable from the DAO goes to rethrow, which throws it unchanged so checked SQL
 * exceptions can leave the lambda.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService")
public class ContractModuleConfigServiceImpl
        extends AbstractService
        implements ContractModuleConfigService
{
    @Override
    public List<String> getKeyList(int moduleId) throws BGException
    {
        return tryReturn(() ->
        {
            try
            {
                // Returns the distinct setting keys in use for this module, sorted.
                return new ContractModuleConfigDao(getConnection(), moduleId).getKeyList();
            }
            catch(Throwable t)
            {
                throw rethrow(t);
            }
        });
    }

    @Override
    public SearchResult<ContractModuleConfig> searchContractModuleConfig(int moduleId, String contractTitle, List<String> keys, String[] sort, Page page) throws BGException
    {
        return tryReturn(() ->
        {
            try
            {
                ContractModuleConfigDao configDao = new ContractModuleConfigDao(getConnection(), moduleId);
                // The result carries page and sort in; the DAO fills its list and sets the page's
                // total record count.
                SearchResult<ContractModuleConfig> searchResult = new SearchResult<>(page, sort);
                configDao.searchContractModuleConfig(searchResult, contractTitle, keys);
                return searchResult;
            }
            catch(Throwable t)
            {
                throw rethrow(t);
            }

        });
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through the lambda
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
