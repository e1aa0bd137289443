/*
 * Declares the loader web service. One call lists contract patterns as id-title pairs; the other
 * runs a named utility class on data and config strings and returns text.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

@WebService
public interface LoaderService
{
    List<IdTitle> getContractPatternList()
        throws BGException;

    String doUtil( @WebParam(name = "className") String className, @WebParam(name = "data") String data, @WebParam(name = "config") String config )
        throws BGException;
}
