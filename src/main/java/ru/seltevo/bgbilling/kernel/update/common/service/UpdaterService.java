/*
 * Web service contract that lists update units as UpdaterUnitItem rows. The list is filtered by a
 * component key and by a status passed as text, and comes one page at a time; failures surface as
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.update.common.service;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface UpdaterService
{
    public SearchResult<UpdaterUnitItem> updaterUnitItemSearch( @WebParam(name = "componentKey") String componentKey, @WebParam(name = "status") String status, @WebParam(name = "page") Page page ) throws BGException;
}
