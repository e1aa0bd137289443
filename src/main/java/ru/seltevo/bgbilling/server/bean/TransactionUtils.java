package ru.seltevo.bgbilling.server.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.BGAbstractTransaction;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Records payments and commissions against a contract, commits them, recalculates the balance and
 * publishes balance events.
 */
public class TransactionUtils
{
    /**
     * Проводит оплату.
     * 
     * @param con - соединение с базой данных
     * @param transaction - транзакция на оплату
     * @param moduleId - идентификатор модуля, производившего платеж
     * @param paymentTypeId - идентификатор типа платежа
     * @param paymentComment - комментарий платежа
     * @param commissionType - тип комиссии: 0 - без комиссии
     * @param commissionTypeId - идентификатор типа комиссии
     * @param commissionPercent - размер комиссии в процентах
     * @param commissionComment - комментарий к списанию комиссии
     * @throws Exception
     */
    public static void addPaymentWithCommissionInContract(Connection con,
        BGAbstractTransaction transaction, int moduleId, int paymentTypeId, String paymentComment,
        int commissionType, int commissionTypeId, BigDecimal commissionPercent,
        String commissionComment) throws Exception
    {
        // вносим платеж в договор
        Payment payment = addPaymentInContract(con, transaction, moduleId, paymentTypeId, paymentComment);

        // добавляем в начисления данные о комиссии
        Charge charge = addCommissionInContract(con, transaction, commissionType, commissionTypeId,
            commissionPercent, payment.getDate(), commissionComment);

        // пересчитываем остаток
        updateContractBalance(con, transaction, payment, charge);
    }

    /**
     * Проводит оплату без добавления комиссии.
     * 
     * @param con - соединение с базой данных
     * @param transaction - транзакция на оплату
     * @param moduleId - идентификатор модуля, производившего платеж
     * @param paymentTypeId - идентификатор типа платежа
     * @param paymentComment - комментарий платежа
     * @throws Exception
     */
    public static void addPaymentWithoutCommissionInContract(Connection con,
        BGAbstractTransaction transaction, int moduleId, int paymentTypeId, String paymentComment)
        throws Exception
    {
        // вносим платеж в договор
        Payment payment = addPaymentInContract(con, transaction, moduleId, paymentTypeId, paymentComment);

        // пересчитываем остаток
        updateContractBalance(con, transaction, payment, null);
    }

    /**
     * Вносит платеж в договор.
     * 
     * @param con - соединение с базой данных
     * @param transaction - транзакция на оплату
     * @param moduleId - идентификатор модуля, производившего платеж
     * @param paymentTypeId - идентификатор типа платежа
     * @param paymentComment - комментарий платежа
     * @return - результат вставки
     * @throws Exception
     */
    private static Payment addPaymentInContract(Connection con, BGAbstractTransaction transaction,
        int moduleId, int paymentTypeId, String paymentComment) throws Exception
    {
        // если дата платежа в транзакции не указана, то берем текущее время
        Date paymentDate = transaction.getTransactionDate();
        // The generated date is written back, so the balance recalculation later uses the same
        // date as the payment.
        if (paymentDate == null)
        {
            paymentDate = new Date();
            transaction.setTransactionDate(paymentDate);
        }

        Payment payment = new Payment()
            .setDate(paymentDate)
            .setTypeId(paymentTypeId)
            .setContractId(transaction.getContractId())
            .setSum(transaction.getSum())
            .setUserId(0)
            .setModuleId(moduleId)
            .setTransactionId(String.valueOf(transaction.getId()))
            .setComment(paymentComment);

        // The payment id is set by the insert and copied into the transaction so the transaction
        // can be linked to it.
        new PaymentDao(con).update(payment);

        // обновляем идентификатор платежа в транзакции
        transaction.setPaymentId(payment.getId());

        return payment;
    }

    /**
     * Вносит начисление комиссии по платежу.
     * 
     * @param con - соединение с базой данных
     * @param transaction - транзакция на оплату
     * @param commissionType - тип комиссии: 0 - без комиссии
     * @param commissionTypeId - идентификатор типа комиссии
     * @param commissionPercent - размер комиссии в процентах
     * @param paymentDate - дата платежа
     * @param commissionComment - комментарий к списанию комиссии
     * @return - результат вставки
     * @throws Exception
     */
    private static Charge addCommissionInContract(Connection con, BGAbstractTransaction transaction,
        int commissionType, int commissionTypeId, BigDecimal commissionPercent, Date paymentDate,
        String commissionComment) throws Exception
    {
        Charge charge = null;

        // если комиссия списывается у клиента
        if (commissionType != 0)
        {
            BigDecimal percent = null, summa = null;
            // Type 3 takes commission from the paid sum: sum 1000, 2% gives 1000*0.98 = 980,
            // commission 20.
            if (commissionType == 3)
            {
                // считаем сумму за вычетом процента комиссии
                percent = new BigDecimal(100).subtract(commissionPercent).divide(new BigDecimal(100));
                summa = transaction.getSum().multiply(percent);
            }
            else if (commissionType > 0)
            {
                // узнаем сумму без комиссии
                percent = (commissionPercent.divide(new BigDecimal(100))).add(new BigDecimal(1));
                // Result keeps the scale of the sum, rounded half up.
                summa = transaction.getSum().divide(percent, RoundingMode.HALF_UP);
            }

            // комиссию находим из разницы сумм
            summa = transaction.getSum().subtract(summa);

            // добавляем комиссию
            charge = new Charge()
                .setContractId(transaction.getContractId())
                .setComment(commissionComment)
                .setTypeId(commissionTypeId)
                .setSum(summa)
                .setDate(paymentDate);
            new ChargeDao(con).update(charge);
        }

        return charge;
    }

    /**
     * Обновляет остаток по договору в результате проведенного платежа и начисления комиссии.
     * 
     * @param con - соединение с базой данных
     * @param transaction - транзакция на оплату
     * @param payment - платеж
     * @param charge - начисление
     * @throws BGException
     */
    private static void updateContractBalance(Connection con, BGAbstractTransaction transaction,
        Payment payment,
        Charge charge) throws BGException
    {
        // переносим изменения в базу данных
        ServerUtils.commitConnection(con);

        try (BalanceUtils balanceUtils = new BalanceUtils(con))
        {
            // пересчитываем остаток на договоре
            balanceUtils.updateBalance(transaction.getTransactionDate(), transaction.getContractId());
        }

        // переносим изменения в базу данных
        ServerUtils.commitConnection(con);

        // публикуем события
        EventProcessor.getInstance().publish(
            new PaymentEvent(0, payment));

        // Balance change code 3 is used for the payment, 4 for the commission charge.
        EventProcessor.getInstance().publish(
            new ContractBalanceChangedEvent(transaction.getContractId(), 3, payment.getSum()));

        if (charge != null)
        {
            EventProcessor.getInstance().publish(
                new ChargeEvent(0, charge));

            EventProcessor.getInstance().publish(
                new ContractBalanceChangedEvent(transaction.getContractId(), 4, charge.getSum()));
        }
    }
}
