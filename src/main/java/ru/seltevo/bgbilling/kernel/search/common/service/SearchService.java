/*
 * Web service contract for reading one page of search modules for an entity key, saving a module
 * and deleting a module by id; each operation may fail with BGException.
 */
package ru.seltevo.bgbilling.kernel.search.common.service;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.search.common.bean.SearchModule;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface SearchService
{
    /**
     * The Page argument describes which page of results the returned SearchResult holds.
     */
    public SearchResult<SearchModule> searchModules( @WebParam(name = "entityKey") String entityKey, @WebParam(name = "page") Page page ) throws BGException;

    public void searchModuleUpdate( @WebParam(name = "searchModule") SearchModule searchModule ) throws BGException;

    public void searchModuleDelete( @WebParam(name = "searchModuleId") int searchModuleId ) throws BGException;
}
