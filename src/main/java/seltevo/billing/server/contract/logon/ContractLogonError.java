/*
 * Describes a failed personal-account login: the login used, the error code and the raw request
 * data, on top of the base fields. Every setter returns this, and the overrides narrow the return
 * type so a chained call keeps the ContractLogonError type.
 */
package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * bean ошибки при входе в ЛК.
 * Успешный вход: {@link ContractLogonOk}.
 */
public class ContractLogonError extends ContractLogonBase
{
    private String login = null;        // Логин
    /**
     * Stays -1 until setErrorCode is called.
     */
    private int errorCode = -1;         // Код ошибки
    private String requestData = null;  // Данные запроса

    /**
     * Логин.
     */
    public String getLogin() {
        return login;
    }

    /**
     * Логин.
     */
    public ContractLogonError setLogin(String login) {
        this.login = login;
        return this;
    }

    /**
     * Код ошибки.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Код ошибки.
     */
    public ContractLogonError setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * Данные запроса.
     */
    public String getRequestData() {
        return requestData;
    }

    /**
     * Данные запроса.
     */
    public ContractLogonError setRequestData(String requestData) {
        this.requestData = requestData;
        return this;
    }

    /**
     * The narrowed return type lets a chain such as setContractId(5).setLogin("x") compile,
     * because the base setter returns ContractLogonBase, which has no setLogin.
     */
    @Override
    public ContractLogonError setContractId(int contractId) {
        super.setContractId(contractId);
        return this;
    }

    @Override
    public ContractLogonError setContractTitle(String contractTitle) {
        super.setContractTitle(contractTitle);
        return this;
    }

    @Override
    public ContractLogonError setDateTime(Date dateTime) {
        super.setDateTime(dateTime);
        return this;
    }

    @Override
    public ContractLogonError setRemoteIP(String remoteIP) {
        super.setRemoteIP(remoteIP);
        return this;
    }
}
