/*
 * Web service interface for a module's dialog configurations: list them as KeyValue pairs, read
 * one by key with a system flag, and write one by key as a string. Each call can throw
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.config.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;

@WebService
public interface DialogConfigService
{
    List<KeyValue> dialogConfigList( @WebParam(name = "moduleId") int moduleId )
        throws BGException;

    String dialogConfigGet( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "key") String key, @WebParam(name = "system") boolean system )
        throws BGException;

    void dialogConfigUpdate( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "key") String key, @WebParam(name = "config") String config )
        throws BGException;
}
