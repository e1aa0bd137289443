/*
 * Web service with one operation, which takes a whole ContractGroup object from the client and
 * returns nothing.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;

@WebService
public interface ContractGroupService
{
    void contractGroupUpdate( @WebParam(name = "contractGroup") ContractGroup contractGroup )
        throws BGException;
}
