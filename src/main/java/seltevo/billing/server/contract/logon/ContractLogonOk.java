/*
 * Describes a successful personal-account login with a session id and a readable password type.
 * Fluent setters are re-typed so that chains stay ContractLogonOk.
 */
package seltevo.billing.server.contract.logon;

import java.util.Date;

public class ContractLogonOk extends ContractLogonBase
{
    private String sessionId = null;    // Идентификатор сессии
    private String passwordType = null; // Тип пароля

    public String getSessionId() {
        return sessionId;
    }

    public ContractLogonOk setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getPasswordType() {
        return passwordType;
    }

    public ContractLogonOk setPasswordType(String passwordType) {
        // Only null-free values of at most one character are mapped; longer strings and null are
        // stored unchanged.
        if ((passwordType != null) && (passwordType.length() <= 1)) {
            // "c", "a" and "p" become Russian labels; for example, "a" is stored as "админа",
            // while any other single character is kept as given.
            if ("c".equals(passwordType)) {
                this.passwordType = "клиента";
            } else if ("a".equals(passwordType)) {
                this.passwordType = "админа";
            } else if ("p".equals(passwordType)) {
                this.passwordType = "однораз.";
            } else {
                this.passwordType = passwordType;
            }
        } else {
            this.passwordType = passwordType;
        }

        return this;
    }

    /**
     * The narrowed return type keeps a chain such as setContractId(...).setSessionId(...) valid.
     */
    @Override
    public ContractLogonOk setContractId(int contractId) {
        super.setContractId(contractId);
        return this;
    }

    @Override
    public ContractLogonOk setContractTitle(String contractTitle) {
        super.setContractTitle(contractTitle);
        return this;
    }

    @Override
    public ContractLogonOk setDateTime(Date dateTime) {
        super.setDateTime(dateTime);
        return this;
    }

    @Override
    public ContractLogonOk setRemoteIP(String remoteIP) {
        super.setRemoteIP(remoteIP);
        return this;
    }
}
