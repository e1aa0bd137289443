package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Баланс договоров: помесячные балансы, наработка, детализация, перенос средств.
 */
@WebService
public interface BalanceService
{
    /**
     * Balance rows of the contract over the period, each tagged with a year and month.
     * ContractBalance.toBalance gives a row's closing amount from its incoming saldo, payments,
     * accounts and charges.
     */
    List<ContractBalance> contractBalanceList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period )
        throws BGException;

    /**
     * Движение средств за период в хронологическом порядке с остатком после каждой операции;
     * availableSum - с вычетом резерва.
     */
    List<BalanceDetailItem> balanceDetailList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
                                               @WebParam(name = "availableSum") boolean availableSum )
        throws BGException;

    /**
     * Accrued sums for the contract over the period, wrapped in SearchResult. chargeList takes the
     * same members argument.
     */
    SearchResult<ContractAccount> contractAccountList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
                                                       @WebParam(name = "members") int members )
        throws BGException;

    /**
     * Detail rows for one service of the contract over the period. Each row carries its tariff,
     * period, cost, amount and sum.
     */
    SearchResult<ContractAccountDetail> contractAccountDetailList( @WebParam(name = "contractId") int contractId,
                                                                   @WebParam(name = "serviceId") int serviceId,
                                                                   @WebParam(name = "period") Period period )
        throws BGException;

    /**
     * Перенос средств с договора на договоры распределения: расход на исходном, платёж на каждом
     * получателе. checkBalance - не переносить больше остатка.
     */
    void contractBalanceTransfer( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date,
                                  @WebParam(name = "distribution") List<BalanceDistributeData> distribution,
                                  @WebParam(name = "checkBalance") boolean checkBalance )
        throws BGException;

    /**
     * Отчёт по разделу баланса (typeButton - код раздела панели: 0 приходы, 1 расходы, 2 наработка,
     * 3 баланс, 4 детализация, 5 резервы, 6 доступный остаток, 7 возвраты) в виде html или csv.
     */
    void getDataSource( @WebParam(name = "type") String type, @WebParam(name = "typeButton") int typeButton,
                        @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
                        @WebParam(name = "dataSource", mode = WebParam.Mode.OUT) Holder<DataHandler> dataSource )
        throws BGException;

    /**
     * Отправляет отчёт по разделу баланса на e-mail, возвращает сообщение для пользователя.
     */
    String sendEmail( @WebParam(name = "email") String email, @WebParam(name = "type") String type,
                      @WebParam(name = "typeButton") int typeButton, @WebParam(name = "contractId") int contractId,
                      @WebParam(name = "period") Period period )
        throws BGException;
}
