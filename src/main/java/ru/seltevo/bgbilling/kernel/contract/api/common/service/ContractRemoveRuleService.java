/*
 * Web service for contract removal rules: read all of them, save one bean, or delete one by its
 * int id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractRemoveRule;

@WebService
public interface ContractRemoveRuleService
{
    List<ContractRemoveRule> getContractRemoveRules()
        throws BGException;

    void updateContractRemoveRule( @WebParam(name = "removeRule") ContractRemoveRule removeRule )
        throws BGException;

    /**
     * The method name carries no rule prefix, so with JAX-WS defaults its operation name on the
     * wire is simply delete.
     */
    void delete( @WebParam(name = "ruleId") int ruleId )
        throws BGException;
}
