/*
 * Web service interface for contract module configuration: one call lists the keys for a module
 * id, the other returns a SearchResult page of ContractModuleConfig rows for a module, a contract
 * title, a key list, a sort array and a Page. Both calls can throw BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.config.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface ContractModuleConfigService
{
    List<String> getKeyList( @WebParam(name = "moduleId") int moduleId )
        throws BGException;

    SearchResult<ContractModuleConfig> searchContractModuleConfig( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "contractTitle") String contractTitle, @WebParam(name = "keys") List<String> keys, @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page )
        throws BGException;
}
