/*
 * Bean for one activation mode of a tariff option. It holds the charge type and sum, a duration
 * code with its count, the deactivation, reactivation and delete rule codes, and the dates of the
 * mode's own validity period. setId and setTitle return this for chaining; every other setter is
 * void.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации опции (таблица tariff_option_activate_mode): стоимость, длительность и правила
 * деактивации, реактивации и удаления.
 * periodMode: 0 - бессрочно, 1 - дни, 2 - месяцы, 3 - до конца месяца, 4 - часы;
 * deactivationMode/reactivationMode: 0 - запрещено, 1 - разрешено;
 * deleteMode: 0 - запрещено, 1 - разрешено, 2 - разрешено только до начала действия;
 * deleteChargeMode: 0 - расход оставить, 1 - удалить.
 */
public class TariffOptionActivateMode
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private int optionId;
    /**
     * 0 means no charge type. The dialog stores 0 when none is chosen, and activation then creates
     * no charge, whatever the sum.
     */
    private int chargeTypeId;
    private String chargeTypeTitle;
    /**
     * Starts at zero rather than null. Activation still falls back to ZERO if a null is set later.
     */
    private BigDecimal chargeSumma = BigDecimal.ZERO;
    private int periodMode;
    /**
     * The count is used only by duration codes 1, 2 and 4, which add days, months or hours. Codes
     * 0 and 3 ignore it, and the table leaves it out for them.
     */
    private int periodCol;
    private String activatePeriod;
    /**
     * Checked only when deactivation asks for it; with 0, such a deactivation fails.
     */
    private int deactivationMode;
    private int reactivationMode;
    /**
     * With 0, every reactivation fails.
     */
    private int deleteMode;
    /**
     * Applies only to deletion by the customer. With code 2, the option must not yet have started.
     */
    private int deleteChargeMode;
    /**
     * dateFrom and dateTo are the validity period of the mode itself, edited in the dialog as
     * Период действия режима, and are separate from the period of a contract option.
     */
    private Date dateFrom;
    private Date dateTo;

    /**
     * Overridden only to narrow the return type to this class.
     */
    @Override
    public TariffOptionActivateMode setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffOptionActivateMode setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @XmlAttribute
    public int getOptionId()
    {
        return optionId;
    }

    public void setOptionId( int optionId )
    {
        this.optionId = optionId;
    }

    @XmlAttribute
    public int getChargeTypeId()
    {
        return chargeTypeId;
    }

    public void setChargeTypeId( int chargeTypeId )
    {
        this.chargeTypeId = chargeTypeId;
    }

    @XmlAttribute
    public String getChargeTypeTitle()
    {
        return chargeTypeTitle;
    }

    public void setChargeTypeTitle( String chargeTypeTitle )
    {
        this.chargeTypeTitle = chargeTypeTitle;
    }

    @XmlAttribute
    public BigDecimal getChargeSumma()
    {
        return chargeSumma;
    }

    public void setChargeSumma( BigDecimal chargeSumma )
    {
        this.chargeSumma = chargeSumma;
    }

    @XmlAttribute
    public int getPeriodMode()
    {
        return periodMode;
    }

    public void setPeriodMode( int periodMode )
    {
        this.periodMode = periodMode;
    }

    @XmlAttribute
    public int getPeriodCol()
    {
        return periodCol;
    }

    public void setPeriodCol( int periodCol )
    {
        this.periodCol = periodCol;
    }

    @XmlAttribute
    public String getActivatePeriod()
    {
        return activatePeriod;
    }

    public void setActivatePeriod( String activatePeriod )
    {
        this.activatePeriod = activatePeriod;
    }

    @XmlAttribute
    public int getDeactivationMode()
    {
        return deactivationMode;
    }

    public void setDeactivationMode( int deactivationMode )
    {
        this.deactivationMode = deactivationMode;
    }

    @XmlAttribute
    public int getReactivationMode()
    {
        return reactivationMode;
    }

    public void setReactivationMode( int reactivationMode )
    {
        this.reactivationMode = reactivationMode;
    }

    @XmlAttribute
    public int getDeleteMode()
    {
        return deleteMode;
    }

    public void setDeleteMode( int deleteMode )
    {
        this.deleteMode = deleteMode;
    }

    @XmlAttribute
    public int getDeleteChargeMode()
    {
        return deleteChargeMode;
    }

    public void setDeleteChargeMode( int deleteChargeMode )
    {
        this.deleteChargeMode = deleteChargeMode;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }
}
