/*
 * Request bean for activating an option on a contract, with chainable setters.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;

import ru.seltevo.common.model.Period;

/**
 * Запрос на активацию опции договору: опция, режим активации, период (null - по режиму),
 * сумма (null - по режиму) и комментарий.
 */
public class ContractTariffOptionData
{
    private int contractId;
    private int optionId;
    /**
     * Must match the id of one of the option's modes that the mode DAO returns at activation time,
     * or activation fails.
     */
    private int modeId;
    /**
     * Within a given period, a null start means "now", and the end day is stretched to 23:59:59 of
     * that day.
     */
    private Period period;
    /**
     * When null, the mode's chargeSumma is used. A zero or null result creates no charge.
     */
    private BigDecimal summa;
    private String comment;

    public int getContractId()
    {
        return contractId;
    }

    public ContractTariffOptionData setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getOptionId()
    {
        return optionId;
    }

    public ContractTariffOptionData setOptionId( int optionId )
    {
        this.optionId = optionId;
        return this;
    }

    public int getModeId()
    {
        return modeId;
    }

    public ContractTariffOptionData setModeId( int modeId )
    {
        this.modeId = modeId;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public ContractTariffOptionData setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public BigDecimal getSumma()
    {
        return summa;
    }

    public ContractTariffOptionData setSumma( BigDecimal summa )
    {
        this.summa = summa;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractTariffOptionData setComment( String comment )
    {
        this.comment = comment;
        return this;
    }
}
