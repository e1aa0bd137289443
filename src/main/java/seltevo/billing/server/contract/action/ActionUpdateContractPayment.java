package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.math.BigDecimal;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.common.Utils;

/**
 * Редактирует платёж
 * [in] id - id платежа
 * [in] pt - тип зачисления
 * [in] cid - id договора
 * [in] date - дата зачисления
 * [in] summa - сумма
 * [in] comment - комментарий
 * [in] distribution - распределение
 */
@Deprecated
public class ActionUpdateContractPayment extends ActionBase {

    /**
     * Updates a payment through PaymentService and returns the ids from the resulting list as a
     * single string in the id attribute.
     */
    @Override
    public void doAction()
            throws Exception
    {
        // Missing numeric ids default to -1, and a missing summa defaults to zero; PaymentService
        // decides what these mean.
        Payment payment = new Payment()
                .setId(getIntParameter("id", -1))
                .setTypeId(getIntParameter("pt", -1))
                .setContractId(getIntParameter("cid", -1))
                .setDate(getDateParameter("date"))
                .setSum(getBigDecimalParameter("summa", BigDecimal.ZERO))
                .setComment(getParameter("comment", ""));

        List<Integer> list = context.getService(PaymentService.class, mid).paymentUpdate(payment, getParameter("distribution"));

        rootNode.setAttribute("id", Utils.toString(list));
    }
}
