/*
 * Bean for one option connected to a contract: its period, the activation mode, the charge and
 * sum, and the user who last changed it. Its setters return this so that calls can be chained, and
 * every getter but getSumma is mapped by JAXB as an XML attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Опция тарифа, подключённая договору (таблица contract_tariff_option).
 */
public class ContractTariffOption
    extends Id
{
    private static final long serialVersionUID = 1L;

    private int contractId;
    private int optionId;
    private String optionTitle;
    private String optionComment;
    /**
     * timeFrom is when the option starts on the contract. ContractTariffOptionActivateManager sets
     * it to the requested start, or to the moment of activation.
     */
    private Date timeFrom;
    /**
     * A null timeTo means the option has no end. Deactivation sets it, and reactivation clears it
     * back to null.
     */
    private Date timeTo;
    /**
     * Holds the id of the TariffOptionActivateMode whose rules govern deactivation, reactivation
     * and deletion.
     */
    private int activatedMode;
    private Date activatedTime;
    /**
     * Set on deactivation and cleared to null on reactivation.
     */
    private Date deactivatedTime;
    /**
     * 0 means no charge was created. Deletion removes a charge only when this is positive.
     */
    private int chargeId;
    private BigDecimal sum;
    /**
     * The manager overwrites this with the acting user on deactivation and reactivation, so it
     * tracks the last user to change the option.
     */
    private int userId;
    private String userTitle;

    /**
     * Overridden only to return this type, which lets setId be chained with the other setters.
     */
    @Override
    public ContractTariffOption setId( int id )
    {
        super.setId( id );
        return this;
    }

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public ContractTariffOption setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    @XmlAttribute
    public int getOptionId()
    {
        return optionId;
    }

    public ContractTariffOption setOptionId( int optionId )
    {
        this.optionId = optionId;
        return this;
    }

    @XmlAttribute
    public String getOptionTitle()
    {
        return optionTitle;
    }

    public ContractTariffOption setOptionTitle( String optionTitle )
    {
        this.optionTitle = optionTitle;
        return this;
    }

    @XmlAttribute
    public String getOptionComment()
    {
        return optionComment;
    }

    public ContractTariffOption setOptionComment( String optionComment )
    {
        this.optionComment = optionComment;
        return this;
    }

    @XmlAttribute
    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public ContractTariffOption setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
        return this;
    }

    @XmlAttribute
    public Date getTimeTo()
    {
        return timeTo;
    }

    public ContractTariffOption setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
        return this;
    }

    @XmlAttribute
    public int getActivatedMode()
    {
        return activatedMode;
    }

    public ContractTariffOption setActivatedMode( int activatedMode )
    {
        this.activatedMode = activatedMode;
        return this;
    }

    @XmlAttribute
    public Date getActivatedTime()
    {
        return activatedTime;
    }

    public ContractTariffOption setActivatedTime( Date activatedTime )
    {
        this.activatedTime = activatedTime;
        return this;
    }

    @XmlAttribute
    public Date getDeactivatedTime()
    {
        return deactivatedTime;
    }

    public ContractTariffOption setDeactivatedTime( Date deactivatedTime )
    {
        this.deactivatedTime = deactivatedTime;
        return this;
    }

    @XmlAttribute
    public int getChargeId()
    {
        return chargeId;
    }

    public ContractTariffOption setChargeId( int chargeId )
    {
        this.chargeId = chargeId;
        return this;
    }

    @XmlAttribute
    public BigDecimal getSum()
    {
        return sum;
    }

    public ContractTariffOption setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    /** Для таблицы клиента (колонка "summa"). */
    public BigDecimal getSumma()
    {
        return sum;
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    public ContractTariffOption setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    @XmlAttribute
    public String getUserTitle()
    {
        return userTitle;
    }

    public ContractTariffOption setUserTitle( String userTitle )
    {
        this.userTitle = userTitle;
        return this;
    }
}
