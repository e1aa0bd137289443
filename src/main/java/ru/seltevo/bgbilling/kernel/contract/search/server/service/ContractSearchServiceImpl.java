/*
 * A web service that exposes the contract search implementations. Stored search entries come from
 * ContractSearchableDao. Their implementation classes are resolved by class path through the
 * shared ContractSearchableClassesCache, and each call is delegated to them. A stored entry whose
 * class the cache cannot resolve is treated as absent: check returns false, search returns an
 * empty list and getTitles returns an empty object. The DAO is built once in init, so all
 * DAO-backed methods rely on that post-construction step having run.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchableFilters;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.bgbilling.kernel.contract.search.server.ContractSearchableClassesCache;
import ru.seltevo.bgbilling.kernel.contract.search.server.ContractSearchableDao;
import ru.seltevo.common.model.Page;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService")
public class ContractSearchServiceImpl
        extends AbstractService
        implements ContractSearchService
{
    /**
     * Set only in init, using the connection available at that moment.
     */
    private ContractSearchableDao contractSearchableDao;

    @PostConstruct
    public void init() {
        contractSearchableDao = new ContractSearchableDao(getConnection());
    }

    /**
     * Reloads the class cache on every call before reading it. This means newly deployed
     * implementations appear here, at the cost of a reload per request. An empty result is only
     * logged, not thrown.
     */
    @Override
    public List<SearchImplementation> getSearches()
            throws BGException
    {
        reloadCache();
        List<SearchImplementation> result = ContractSearchableClassesCache.getInstance().getImplementationsWrapper();
        if (result.size() == 0)
        {
            getLogger().error("В кэше реализаций поиска договоров не найдено ни одной реализации");
        }
        return result;
    }

    /**
     * Returns the stored search entries as kept by the DAO, unlike getSearches, which lists what
     * the class cache holds.
     */
    @Override
    public List<SearchImplementation> getSelectedSearches()
            throws BGException
    {
        return tryReturn(() ->
        {
            return contractSearchableDao.getList();
        });
    }

    /**
     * Keeps only stored entries whose implementation accepts the input. For a 10-digit string, the
     * INN search would stay because it passes its digit and length test. Each entry goes through
     * check, so unresolved classes drop out.
     */
    @Override
    public List<SearchImplementation> getValidadedSearches(String searchData)
            throws BGException
    {
        return tryReturn(() ->
        {
            List<SearchImplementation> result = new ArrayList<>();
            for (SearchImplementation implementation : contractSearchableDao.getList())
            {
                if (check(implementation, searchData))
                {
                    result.add(implementation);
                }
            }
            return result;
        });
    }

    /**
     * This runs outside tryReturn, so cache errors reach the caller directly.
     */
    @Override
    public boolean check(SearchImplementation searchImplementation, String searchData)
            throws BGException
    {
        ContractSearchable implClass = ContractSearchableClassesCache.getInstance().getClass(searchImplementation.getPathToImplClass());
        return implClass != null && implClass.check(searchData);
    }

    @Override
    public List<JSONObject> search(SearchImplementation searchImplementation, String searchData, int typeContract, boolean showSubContracts,
                                   boolean showClosed, boolean showHidden, Holder<Page> pageHolder)
            throws BGException
    {
        return tryReturn(() ->
        {
            ContractSearchable implClass = ContractSearchableClassesCache.getInstance().getClass(searchImplementation.getPathToImplClass());
            return implClass != null
                    ? implClass.search(searchData, searchImplementation.getModuleId(),
                    new ContractSearchableFilters(typeContract, showSubContracts, showClosed, showHidden), pageHolder)
                    : Collections.emptyList();
        });
    }

    /**
     * Column metadata for the client table; an empty object means no known implementation.
     */
    @Override
    public JSONObject getTitles(SearchImplementation searchImplementation)
            throws BGException
    {
        ContractSearchable implClass = ContractSearchableClassesCache.getInstance().getClass(searchImplementation.getPathToImplClass());
        return implClass != null ? implClass.metadata() : new JSONObject();
    }

    @Override
    public SearchImplementation getSearchById(int id)
            throws BGException
    {
        return tryReturn(() ->
        {
            return contractSearchableDao.get(id);
        });
    }

    @Override
    public void updateSearch(SearchImplementation searchImplementation)
            throws BGException
    {
        tryCall(() ->
        {
            contractSearchableDao.update(searchImplementation);
        });
    }

    /**
     * Updates run in list order inside one tryCall. An exception stops the loop, so later entries
     * in the list are not updated.
     */
    @Override
    public void updateSearchList(List<SearchImplementation> searchImplementationList)
            throws BGException
    {
        tryCall(() ->
        {
            for (SearchImplementation search : searchImplementationList)
            {
                contractSearchableDao.update(search);
            }
        });
    }

    @Override
    public void deleteSearch(SearchImplementation searchImplementation)
            throws BGException
    {
        tryCall(() ->
        {
            contractSearchableDao.delete(searchImplementation.getId());
        });
    }

    /**
     * The getSearches method also calls this before reading the cache.
     */
    @Override
    public void reloadCache()
            throws BGException
    {
        tryCall(() ->
        {
            ContractSearchableClassesCache.getInstance().reloadSearchClasses();
        });
    }
}
