/*
 * Declares a SOAP web service for managing and running contract-search implementations, which it
 * passes as SearchImplementation beans. Each operation can throw BGException, and the @WebParam
 * names fix the wire names of the parameters. JSONObject results are converted for XML by
 * XmlAdapters.JSONObjectAdapter. The search operation spells out the four
 * ContractSearchableFilters fields as separate parameters and takes a Holder<Page>, so paging data
 * can travel both to and from the server.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.ws.Holder;

import java.util.List;

import org.json.JSONObject;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.xml.XmlAdapters;

@WebService
public interface ContractSearchService
{
    List<SearchImplementation> getSearches()
        throws BGException;

    List<SearchImplementation> getSelectedSearches()
        throws BGException;

    List<SearchImplementation> getValidadedSearches( @WebParam(name = "searchData") String searchData )
        throws BGException;

    boolean check( @WebParam(name = "searchImplementation") SearchImplementation searchImplementation, @WebParam(name = "searchData") String searchData )
        throws BGException;

    /**
     * Each JSONObject in the returned list is one result row, marshalled through the adapter named
     * here.
     */
    @XmlJavaTypeAdapter(XmlAdapters.JSONObjectAdapter.class)
    List<JSONObject> search( @WebParam(name = "searchImplementation") SearchImplementation searchImplementation, @WebParam(name = "searchData") String searchData, @WebParam(name = "typeContract") int typeContract, @WebParam(name = "showSubContracts") boolean showSubContracts, @WebParam(name = "showClosed") boolean showClosed, @WebParam(name = "showHidden") boolean showHidden, @WebParam(name = "pageHolder") Holder<Page> pageHolder )
        throws BGException;

    @XmlJavaTypeAdapter(XmlAdapters.JSONObjectAdapter.class)
    JSONObject getTitles( @WebParam(name = "searchImplementation") SearchImplementation searchImplementation )
        throws BGException;

    SearchImplementation getSearchById( @WebParam(name = "id") int id )
        throws BGException;

    void updateSearch( @WebParam(name = "searchImplementation") SearchImplementation searchImplementation )
        throws BGException;

    /**
     * Sends the whole list in one call, unlike updateSearch, which takes a single entry.
     */
    void updateSearchList( @WebParam(name = "searchImplementationList") List<SearchImplementation> searchImplementationList )
        throws BGException;

    void deleteSearch( @WebParam(name = "searchImplementation") SearchImplementation searchImplementation )
        throws BGException;

    void reloadCache()
        throws BGException;
}
