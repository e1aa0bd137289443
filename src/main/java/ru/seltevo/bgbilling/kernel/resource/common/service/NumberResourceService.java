/*
 * Web service contract for setting a reserve date with a comment on the number resource identified
 * by resourceId, and for removing it; both operations may fail with BGException.
 */
package ru.seltevo.bgbilling.kernel.resource.common.service;

import java.util.Date;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

@WebService
public interface NumberResourceService
{
    public void setReserveDate( @WebParam(name = "resourceId") int resourceId, @WebParam(name = "date") Date date, @WebParam(name = "comment") String comment ) throws BGException;

    public void removeReserveDate( @WebParam(name = "resourceId") int resourceId ) throws BGException;
}
