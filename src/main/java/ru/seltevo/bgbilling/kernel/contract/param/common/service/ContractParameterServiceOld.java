/*
 * Declares a web-service contract for contract parameter preferences: fetch one by id, list them
 * by parameter type, save one, shift one according to a boolean direction, and store the sort
 * order of a list. Every operation may throw BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;

@WebService
public interface ContractParameterServiceOld
{
    ContractParameterPref getContractParameterPref( @WebParam(name = "id") int id )
        throws BGException;

    List<ContractParameterPref> getContractParameterPrefList( @WebParam(name = "paramType") int paramType )
        throws BGException;

    int updateContractParametersPref( @WebParam(name = "paramPref") ContractParameterPref paramPref )
        throws BGException;

    void moveContractParameterPref( @WebParam(name = "paramPrefId") int paramPrefId, @WebParam(name = "direction") boolean direction )
        throws BGException;

    void updateSortPosition( @WebParam(name = "list") List<ContractParameterPref> list )
        throws BGException;
}
