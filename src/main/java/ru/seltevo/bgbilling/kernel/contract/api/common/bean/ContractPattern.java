/*
 * Contract template holding the defaults a new contract can take: groups, labels, tariff lists,
 * parameter group, status, domain and the hidden flag. It also carries an XML Document and the
 * settings for a creation master. It is a plain holder: setters return this for chaining and store
 * the given objects without copying. All numeric fields start at 0 and all collections at null,
 * except closesumma, which starts at BigDecimal.ZERO.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

public class ContractPattern
{
    /**
     * Id of the pattern itself, held separately from the patternId field further down.
     */
    private int id;
    private String title;
    /**
     * Starts at BigDecimal.ZERO, so the getter never returns null unless a caller sets null.
     */
    private BigDecimal closesumma = BigDecimal.ZERO;
    private String limitMode;
    /**
     * Tariff plans are held as strings, while tariff groups are integer ids. Both stay null until
     * set, so readers must handle null as well as an empty list.
     */
    private List<String> tariffPlanList;
    private List<Integer> tariffGroupList;
    /**
     * Same long type as Contract.groups, so the value can be copied straight into a new contract.
     */
    private long groups;
    /**
     * A Set, so duplicate label ids collapse into one.
     */
    private Set<Integer> contractLabels;
    private int mode;
    private int fc;
    private int paramsGroupId;
    /**
     * Defaults to 0 like the other int fields.
     */
    private int daysToLive;
    private List<Integer> scriptList;
    private int patternId;
    private int namePatternId;
    private int status;
    private int domainId;
    private boolean hidden;
    /**
     * Mutable DOM tree, stored by reference. getData returns the same instance, so editing the
     * returned Document changes this pattern.
     */
    private Document data;
    private String objectString;
    private String patternMode;
    private String masterHandlerClass;
    private String masterTariffMode;
    /**
     * Two separate sets of parameter ids. Nothing here stops one id from appearing in both; that
     * check is left to whoever fills them.
     */
    private Set<Integer> masterRequiredParameterIds;
    private Set<Integer> masterOptionalParameterIds;

    public ContractPattern()
    {
    }

    public int getId()
    {
        return id;
    }

    public ContractPattern setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractPattern setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public BigDecimal getClosesumma()
    {
        return closesumma;
    }

    public ContractPattern setClosesumma( BigDecimal closesumma )
    {
        this.closesumma = closesumma;
        return this;
    }

    public String getLimitMode()
    {
        return limitMode;
    }

    public ContractPattern setLimitMode( String limitMode )
    {
        this.limitMode = limitMode;
        return this;
    }

    public List<String> getTariffPlanList()
    {
        return tariffPlanList;
    }

    public ContractPattern setTariffPlanList( List<String> tariffPlanList )
    {
        // Stores the caller's list itself, so later additions to that list show up through
        // getTariffPlanList.
        this.tariffPlanList = tariffPlanList;
        return this;
    }

    public List<Integer> getTariffGroupList()
    {
        return tariffGroupList;
    }

    public ContractPattern setTariffGroupList( List<Integer> tariffGroupList )
    {
        this.tariffGroupList = tariffGroupList;
        return this;
    }

    public long getGroups()
    {
        return groups;
    }

    public ContractPattern setGroups( long groups )
    {
        this.groups = groups;
        return this;
    }

    public Set<Integer> getContractLabels()
    {
        return contractLabels;
    }

    public ContractPattern setContractLabels( Set<Integer> contractLabels )
    {
        // Stores the given set by reference, so later changes to it are visible through the
        // getter.
        this.contractLabels = contractLabels;
        return this;
    }

    public int getMode()
    {
        return mode;
    }

    public ContractPattern setMode( int mode )
    {
        this.mode = mode;
        return this;
    }

    public int getFc()
    {
        return fc;
    }

    public ContractPattern setFc( int fc )
    {
        this.fc = fc;
        return this;
    }

    public int getParamsGroupId()
    {
        return paramsGroupId;
    }

    public ContractPattern setParamsGroupId( int paramsGroupId )
    {
        this.paramsGroupId = paramsGroupId;
        return this;
    }

    public int getDaysToLive()
    {
        return daysToLive;
    }

    public ContractPattern setDaysToLive( int daysToLive )
    {
        this.daysToLive = daysToLive;
        return this;
    }

    public List<Integer> getScriptList()
    {
        return scriptList;
    }

    public ContractPattern setScriptList( List<Integer> scriptList )
    {
        this.scriptList = scriptList;
        return this;
    }

    public int getPatternId()
    {
        return patternId;
    }

    public ContractPattern setPatternId( int patternId )
    {
        this.patternId = patternId;
        return this;
    }

    public int getNamePatternId()
    {
        return namePatternId;
    }

    public ContractPattern setNamePatternId( int namePatternId )
    {
        this.namePatternId = namePatternId;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public ContractPattern setStatus( int status )
    {
        this.status = status;
        return this;
    }

    public int getDomainId()
    {
        return domainId;
    }

    public ContractPattern setDomainId( int domainId )
    {
        this.domainId = domainId;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public ContractPattern setHidden( boolean hidden )
    {
        this.hidden = hidden;
        return this;
    }

    public Document getData()
    {
        return data;
    }

    /**
     * Accepts null, which clears the document; getData then returns null.
     */
    public ContractPattern setData( Document data )
    {
        this.data = data;
        return this;
    }

    public String getObjectString()
    {
        return objectString;
    }

    public ContractPattern setObjectString( String objectString )
    {
        this.objectString = objectString;
        return this;
    }

    public String getPatternMode()
    {
        return patternMode;
    }

    public ContractPattern setPatternMode( String patternMode )
    {
        this.patternMode = patternMode;
        return this;
    }

    public String getMasterHandlerClass()
    {
        return masterHandlerClass;
    }

    public ContractPattern setMasterHandlerClass( String masterHandlerClass )
    {
        this.masterHandlerClass = masterHandlerClass;
        return this;
    }

    public String getMasterTariffMode()
    {
        return masterTariffMode;
    }

    public ContractPattern setMasterTariffMode( String masterTariffMode )
    {
        this.masterTariffMode = masterTariffMode;
        return this;
    }

    public Set<Integer> getMasterRequiredParameterIds()
    {
        return masterRequiredParameterIds;
    }

    /**
     * Stores the set by reference like the other collection setters, without copying it.
     */
    public ContractPattern setMasterRequiredParameterIds( Set<Integer> masterRequiredParameterIds )
    {
        this.masterRequiredParameterIds = masterRequiredParameterIds;
        return this;
    }

    public Set<Integer> getMasterOptionalParameterIds()
    {
        return masterOptionalParameterIds;
    }

    public ContractPattern setMasterOptionalParameterIds( Set<Integer> masterOptionalParameterIds )
    {
        this.masterOptionalParameterIds = masterOptionalParameterIds;
        return this;
    }

}
