/*
 * Contract record with chainable setters: each setter returns this, so a caller can fill a
 * contract in one expression. The sub, super and dependent-sub checks at the end derive the
 * contract's role from superContractId and balanceSubMode alone. Because of this, those two fields
 * must be set before the checks are read. toString shows only the title, so lists and logs display
 * contracts by title.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;

public class Contract extends Entity
{
    private String title;
    private String comment;
    private Date dateFrom;
    private Date dateTo;
    private String password;
    /**
     * Kept as a long. Read together with ContractGroup, whose ids are described as bit numbers in
     * the group mask, this gives room for bits 0 to 63.
     */
    private long groups;
    private int status;
    private Date statusTimeChange;
    private int superContractId;
    private int balanceMode;
    private int balanceSubMode;
    private String dependSubList;
    /**
     * Starts at BigDecimal.ZERO, so the getter never returns null unless a caller explicitly sets
     * null.
     */
    private BigDecimal balanceLimit = BigDecimal.ZERO;
    private int personType;
    private int paramGroupId;
    private boolean hidden;
    private int domainId;
    private int patternId;

    public Contract()
    {
    }

    /**
     * Overridden only to narrow the return type to Contract, so setId can be chained with the
     * other setters.
     */
    @Override
    public Contract setId( int id )
    {
        super.setId( id );
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public Contract setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public Contract setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Contract setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public Contract setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public String getPassword()
    {
        return password;
    }

    public Contract setPassword( String password )
    {
        this.password = password;
        return this;
    }

    public long getGroups()
    {
        return groups;
    }

    public Contract setGroups( long groups )
    {
        this.groups = groups;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public Contract setStatus( int status )
    {
        this.status = status;
        return this;
    }

    public Date getStatusTimeChange()
    {
        return statusTimeChange;
    }

    public Contract setStatusTimeChange( Date statusTimeChange )
    {
        this.statusTimeChange = statusTimeChange;
        return this;
    }

    public int getSuperContractId()
    {
        return superContractId;
    }

    public Contract setSuperContractId( int superContractId )
    {
        this.superContractId = superContractId;
        return this;
    }

    public int getBalanceMode()
    {
        return balanceMode;
    }

    public Contract setBalanceMode( int balanceMode )
    {
        this.balanceMode = balanceMode;
        return this;
    }

    public int getBalanceSubMode()
    {
        return balanceSubMode;
    }

    public Contract setBalanceSubMode( int balanceSubMode )
    {
        this.balanceSubMode = balanceSubMode;
        return this;
    }

    public String getDependSubList()
    {
        return dependSubList;
    }

    public Contract setDependSubList( String dependSubList )
    {
        this.dependSubList = dependSubList;
        return this;
    }

    public BigDecimal getBalanceLimit()
    {
        return balanceLimit;
    }

    public Contract setBalanceLimit( BigDecimal balanceLimit )
    {
        this.balanceLimit = balanceLimit;
        return this;
    }

    public int getPersonType()
    {
        return personType;
    }

    public Contract setPersonType( int personType )
    {
        this.personType = personType;
        return this;
    }

    public int getParamGroupId()
    {
        return paramGroupId;
    }

    public Contract setParamGroupId( int paramGroupId )
    {
        this.paramGroupId = paramGroupId;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public Contract setHidden( boolean hidden )
    {
        this.hidden = hidden;
        return this;
    }

    public int getDomainId()
    {
        return domainId;
    }

    public Contract setDomainId( int domainId )
    {
        this.domainId = domainId;
        return this;
    }

    public int getPatternId()
    {
        return patternId;
    }

    public Contract setPatternId( int patternId )
    {
        this.patternId = patternId;
        return this;
    }

    /**
     * Субдоговор: ссылается на суперконтракт.
     */
    public boolean isSub()
    {
        // The sign of superContractId decides the role: 42 gives a sub (true here), -1 gives a
        // super, and 0 gives neither, so both isSub and isSuper return false.
        return superContractId > 0;
    }

    /**
     * Суперконтракт помечается superContractId = -1.
     */
    public boolean isSuper()
    {
        // Any negative value counts, not just -1. For example, -5 also makes isSuper true and
        // isSub false.
        return superContractId < 0;
    }

    /**
     * Субдоговор с зависимым балансом (режим 0) считается по балансу суперконтракта.
     */
    public boolean isDependSub()
    {
        // Both conditions are required. With superContractId 42 and balanceSubMode 0 this is true;
        // with sub mode 1 it is false. For a super contract (-1) it stays false even when the sub
        // mode is 0.
        return isSub() && balanceSubMode == 0;
    }

    @Override
    public String toString()
    {
        // Returns null when no title was set, so string concatenation would show the text "null".
        return title;
    }
}
