/*
 * Lists, updates and deletes contract removal rules through a ContractRemoveRuleDao that init
 * builds once on the service connection. Update and delete run inside tryCall, while the list call
 * goes straight to the DAO.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractRemoveRule;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractRemoveRuleService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractRemoveRuleDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractRemoveRuleService")
public class ContractRemoveRuleServiceImpl
        extends AbstractService
        implements ContractRemoveRuleService {

    private ContractRemoveRuleDao contractRemoveRuleDao;

    @PostConstruct
    public void init() {
        // The DAO is created once after construction and shared by every later call, so init must
        // run first.
        contractRemoveRuleDao = new ContractRemoveRuleDao(getConnection());
    }

    @Override
    public List<ContractRemoveRule> getContractRemoveRules()
            throws BGException {
        // Unlike the other two methods, this calls the DAO outside the tryCall/tryReturn wrapper.
        return contractRemoveRuleDao.list("", "");
    }

    @Override
    public void updateContractRemoveRule(ContractRemoveRule removeRule)
            throws BGException {
        // The rule is passed to the DAO as received, with no validation in this method.
        tryCall(()-> contractRemoveRuleDao.update(removeRule));
    }

    @Override
    public void delete(int ruleId) throws BGException {
        tryCall(()-> contractRemoveRuleDao.delete(ruleId));
    }

}
