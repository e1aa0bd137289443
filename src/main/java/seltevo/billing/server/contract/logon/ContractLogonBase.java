package seltevo.billing.server.contract.logon;

import java.util.Date;

import ru.seltevo.common.model.ContractId;

/**
 * bean для входа в ЛК.
 * Хранит в себе общую информацию для всех унаследованных классов.
 */
public class ContractLogonBase extends ContractId
{
    private String contractTitle = null;    // Название лицевого счета
    private Date dateTime = null;           // Дата и время
    private String remoteIP = null;         // IP лицевого счета

    /**
     * Never returns null; an unset title falls back to the "[Не найден]" placeholder.
     */
    public String getContractTitle() {
        return contractTitle != null ? contractTitle : "[Не найден]";
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    /**
     * Overridden only to narrow the return type so chained setters keep this type.
     */
    @Override
    public ContractLogonBase setContractId(int contractId) {
        super.setContractId(contractId);
        return this;
    }

    public ContractLogonBase setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
        return this;
    }

    public ContractLogonBase setDateTime(Date dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public ContractLogonBase setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
        return this;
    }
}
