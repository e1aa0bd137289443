/*
 * Builds a "contract" XML element under the root node that describes where one contract sits in
 * the hierarchy. A contract is reported as free, as a super contract listing its subs, or as a sub
 * naming its super contract. Ids of zero or below are rejected before the DAO is opened. If the
 * DAO returns no contract, the element gets no attributes.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;

/**
 * Распечатка информации об иерархии договора.
 */
@Deprecated
public class ActionContractInfo extends ActionBase {
    @Override
    public void doAction() throws Exception {
        if(getContractId() <= 0){
            throw new BGIllegalArgumentException();
        }

        // Try-with-resources closes the DAO on every path, including when a lookup throws.
        try (ContractDao contractDao = new ContractDao(con, userId)) {
            Element contractEl = createElement(rootNode, "contract");
            Contract contract = contractDao.get(getContractId());

            if(contract != null){
                // This test runs first, so any contract whose super id is 0 is reported as free,
                // whatever isSuper returns.
                if(contract.getSuperContractId() == 0){
                    contractEl.setAttribute("status", "free");
                }
                // суперконтракт
                else if(contract.isSuper()){
                    contractEl.setAttribute("status", "super");

                    List<Contract> subList = contractDao.getSubContracts(getContractId(), -1);
                    for (Contract sub : subList) {
                        // Mode 0 gets the "[З] " prefix and any other mode gets "[Н] "; for
                        // example, mode 0, title "A" and comment "b" give "[З] A [b]".
                        int mode = sub.getBalanceSubMode();
                        addListItem(contractEl, "sub", sub.getId()+"",
                                (mode==0 ? "[З] " : "[Н] ") +sub.getTitle()+" ["+sub.getComment()+"]");
                    }
                }
                // подконтракт
                else{
                    contractEl.setAttribute("status", "sub");
                    // The sub's own balance mode is written before the variable is reused for the
                    // parent.
                    contractEl.setAttribute("mode", String.valueOf(contract.getBalanceSubMode()));

                    // From here on, contract refers to the super contract, so the next line labels
                    // the parent with its id, title and comment.
                    contract = contractDao.get(contract.getSuperContractId());
                    addListItem(contractEl, "super", String.valueOf(contract.getId()), contract.getTitle() + " ["+contract.getComment()+']');
                }
            }
        }
    }
}
