/*
 * Flat record of one tariff entry of a contract: id, tree id, a date range, an entityMid and
 * entityId pair, a personal flag, position, titles, tariff plan id, comments and two replaced-from
 * ids. Compared with ContractTariff, it keeps its period as two separate Date fields and adds
 * display fields such as title, webTitle and tariffPlanComment. Every setter stores its argument
 * unchanged and returns this, so instances are built by chaining setters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

public class ContractTariffEntry
{
    private int id;
    private int treeId;
    /**
     * Either date may be null until set; the Date is stored by reference, so a caller that later
     * mutates the same Date object changes this entry as well.
     */
    private Date dateFrom;
    private Date dateTo;
    private int entityMid;
    private int entityId;
    /**
     * A plain boolean that stays false unless setPersonal(true) is called.
     */
    private boolean personal;
    private int position;
    private String title;
    private int tariffPlanId;
    private String comment;
    /**
     * Two separate replacement ids are kept, one for a contract tariff and one for a tariff; each
     * stays 0 until set, and nothing in this bean ties one to the other.
     */
    private int replacedFromContractTariffId;
    private int replacedFromTariffId;
    /**
     * webTitle and title are independent fields, so setting one leaves the other unchanged.
     */
    private String webTitle;
    private String tariffPlanComment;

    public ContractTariffEntry()
    {
    }

    public int getId()
    {
        return id;
    }

    public ContractTariffEntry setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getTreeId()
    {
        return treeId;
    }

    public ContractTariffEntry setTreeId( int treeId )
    {
        this.treeId = treeId;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ContractTariffEntry setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ContractTariffEntry setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getEntityMid()
    {
        return entityMid;
    }

    public ContractTariffEntry setEntityMid( int entityMid )
    {
        this.entityMid = entityMid;
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public ContractTariffEntry setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public boolean isPersonal()
    {
        return personal;
    }

    public ContractTariffEntry setPersonal( boolean personal )
    {
        this.personal = personal;
        return this;
    }

    public int getPosition()
    {
        return position;
    }

    public ContractTariffEntry setPosition( int position )
    {
        this.position = position;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractTariffEntry setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    public ContractTariffEntry setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractTariffEntry setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getReplacedFromContractTariffId()
    {
        return replacedFromContractTariffId;
    }

    public ContractTariffEntry setReplacedFromContractTariffId( int replacedFromContractTariffId )
    {
        this.replacedFromContractTariffId = replacedFromContractTariffId;
        return this;
    }

    public int getReplacedFromTariffId()
    {
        return replacedFromTariffId;
    }

    public ContractTariffEntry setReplacedFromTariffId( int replacedFromTariffId )
    {
        this.replacedFromTariffId = replacedFromTariffId;
        return this;
    }

    public String getWebTitle()
    {
        return webTitle;
    }

    public ContractTariffEntry setWebTitle( String webTitle )
    {
        this.webTitle = webTitle;
        return this;
    }

    public String getTariffPlanComment()
    {
        return tariffPlanComment;
    }

    public ContractTariffEntry setTariffPlanComment( String tariffPlanComment )
    {
        this.tariffPlanComment = tariffPlanComment;
        return this;
    }

}
