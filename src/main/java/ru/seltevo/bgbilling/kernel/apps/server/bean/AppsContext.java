/*
 * Holds the values one action call works with: contract id, web request, shared data map, database
 * connection and request parameters. Fields are final, but the constructor keeps the given maps
 * and connection as references, so changes through getDataMap are seen by whoever passed the map
 * in.
 */
package ru.seltevo.bgbilling.kernel.apps.server.bean;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.util.Map;

import ru.seltevo.common.model.ContractIdable;

public class AppsContext implements ContractIdable
{
    private final Connection con;
    private final int contractId;
    private final HttpServletRequest request;
    private final Map<String, Object> dataMap;
    private final Map<String, String> requestParamsMap;

    public AppsContext( int contractId, 
            HttpServletRequest request, 
            Map<String, Object> dataMap, 
            Connection con,
            Map<String, String> requestParamsMap )
    {
        this.contractId = contractId;
        this.request = request;
        this.dataMap = dataMap;
        this.con = con;
        this.requestParamsMap = requestParamsMap;
    }

    public Connection getConnection()
    {
        return con;
    }

    /**
     * Implements ContractIdable, so the context can be passed where only a contract id is needed.
     */
    @Override
    public int getContractId()
    {
        return contractId;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public Map<String, Object> getDataMap()
    {
        return dataMap;
    }

    public Map<String, String> getRequestParamsMap()
    {
        return requestParamsMap;
    }
}
