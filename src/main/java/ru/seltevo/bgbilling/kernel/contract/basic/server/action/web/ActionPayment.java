/*
 * Web action for a contract's payment page: execute puts the page title, the JSP path, the allowed
 * minimum and maximum sums, the customer address and the module payment methods into the result
 * parameters. When the request carries getBody=true, it also dispatches the payment fragment
 * directly.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;

@WebAction(title = "Оплата")
public class ActionPayment extends AbstractAction {

    public ActionPayment() {
        super("contract");
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute() throws Exception {
        setResultParam("pageTitle", getPageTitle(1, moduleName));
        setResultParam("jspPage", "contract/contract_payment.jsp");
        setMinMaxSum(moduleName, KernelSetupKeys.class);
        setCustomerAddress(moduleName, KernelSetupKeys.class);
        setModulePaymentMethods();

        // Without getBody no dispatch happens here, and only the result parameters above are set.
        if (req.getBoolean("getBody", false)) {
            requestDispatcher(moduleName, "../contract/contract_payment");
        }
    }

    @WebOperation(title = "Оплата")
    public void pay() throws BGException {

    }

}
