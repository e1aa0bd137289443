/*
 * Input bundle for creating a contract, filled through setters that each return this for chaining.
 * Every numeric field defaults to 0 and every object field to null until set, so a consumer has to
 * treat 0 and null as "not given".
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;
import java.util.List;

public class ContractCreateData
{
    private int patternId;
    private String title;
    private String customTitle;
    private Date dateFrom;
    private String password;
    /**
     * Stays 0 unless set. In Contract, only a positive super id marks a subcontract.
     */
    private int contractSuperId;
    /**
     * Defaults to 0. Contract.isDependSub treats sub mode 0 as the dependent-balance case, so
     * leaving this unset may select that mode if the value is carried over.
     */
    private int contractSubMode;
    private List<Integer> copyParameterIds;

    public ContractCreateData()
    {
    }

    public int getPatternId()
    {
        return patternId;
    }

    public ContractCreateData setPatternId( int patternId )
    {
        this.patternId = patternId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractCreateData setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getCustomTitle()
    {
        return customTitle;
    }

    public ContractCreateData setCustomTitle( String customTitle )
    {
        this.customTitle = customTitle;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ContractCreateData setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public String getPassword()
    {
        return password;
    }

    public ContractCreateData setPassword( String password )
    {
        this.password = password;
        return this;
    }

    public int getContractSuperId()
    {
        return contractSuperId;
    }

    public ContractCreateData setContractSuperId( int contractSuperId )
    {
        this.contractSuperId = contractSuperId;
        return this;
    }

    public int getContractSubMode()
    {
        return contractSubMode;
    }

    public ContractCreateData setContractSubMode( int contractSubMode )
    {
        this.contractSubMode = contractSubMode;
        return this;
    }

    public List<Integer> getCopyParameterIds()
    {
        return copyParameterIds;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list are
     * visible through the getter.
     */
    public ContractCreateData setCopyParameterIds( List<Integer> copyParameterIds )
    {
        this.copyParameterIds = copyParameterIds;
        return this;
    }

}
