/*
 * Web service contract for administration. It covers contract lookup from a list of values or from
 * a SQL query result, the module list, search and deletion of periodic process error messages, and
 * information on running applications. Every method declares BGException. The @WebParam names fix
 * the parameter names seen by service clients.
 */
package ru.seltevo.bgbilling.kernel.admin.common.service;

import java.util.Date;
import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;
import ru.seltevo.bgbilling.kernel.admin.common.bean.FieldNameSQL;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.PeriodicProcessErrorMessage;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface AdminService
{
    public List<IdTitle> getContractEntries( @WebParam(name = "values") String values, @WebParam(name = "byTitle") boolean byTitle ) throws BGException;

    public List<BGModule> getModules() throws BGException;

    /**
     * fieldNameSQL says whether the query's result column holds contract ids (ID) or contract
     * titles (TITLE).
     */
    public List<String> getContractEntriesFromSqlQuery( @WebParam(name = "query") String query, @WebParam(name = "fieldNameSQL") FieldNameSQL fieldNameSQL ) throws BGException;

    public void periodicErrorDelete( @WebParam(name = "periodicErrorIds") List<Integer> periodicErrorIds ) throws BGException;

    public SearchResult<PeriodicProcessErrorMessage> periodicProcessErrorMessageSearch( @WebParam(name = "contains") String contains, @WebParam(name = "month") Date month, @WebParam(name = "period") Period period, @WebParam(name = "page") Page page ) throws BGException;

    /**
     * Returns the short AppInfoItem form for listing. appInfoGet below returns the full AppInfo
     * for one appId.
     */
    public List<AppInfo.AppInfoItem> appInfoItemList() throws BGException;

    public AppInfo appInfoGet( @WebParam(name = "appId") int appId ) throws BGException;
}
