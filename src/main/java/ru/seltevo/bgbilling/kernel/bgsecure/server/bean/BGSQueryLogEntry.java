/*
 * Holds one query-log record as built by BGSQueryLogDao: user, remote address, contract, module
 * and action keys, and the logged query text. It also carries display values resolved while
 * reading: the user name, contract title, module name and action title. Most getters are marked as
 * XML attributes, and every setter returns this for chaining.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.ContractIdable;

public class BGSQueryLogEntry implements ContractIdable
{
    private int userId;
    private String remoteAddr;
    private int contractId;
    /**
     * Not stored in the log table; getLogTable fills it in from ModuleActionMap, using "???" when
     * the action is unknown.
     */
    private String actionTitle;
    private String queryString;
    /**
     * Kept as text: "0" for the core, "p" followed by a UID for a plugin, or a numeric module id,
     * as split from mid_aid.
     */
    private String moduleId;
    private String actionId;
    /**
     * Filled in from joined tables when reading; getFromRs substitutes an empty contract title and
     * "???" for a missing user name.
     */
    private String contractTitle;
    private String userName;
    private String moduleName;
    /**
     * Read from the dtime column, which log sets from the database's NOW().
     */
    private Date date;

    @XmlAttribute
    public String getActionId()
    {
        return actionId;
    }

    @XmlAttribute
    public String getActionTitle()
    {
        return actionTitle;
    }

    /**
     * Satisfies ContractIdable, so code written against that interface can read the contract id.
     */
    @Override
    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    @XmlAttribute
    public String getContractTitle()
    {
        return contractTitle;
    }

    @XmlAttribute
    public Date getDate()
    {
        return date;
    }

    @XmlAttribute
    public String getModuleId()
    {
        return moduleId;
    }

    @XmlAttribute
    public String getModuleName()
    {
        return moduleName;
    }

    public String getQueryString()
    {
        return queryString;
    }

    @XmlAttribute
    public String getRemoteAddr()
    {
        return remoteAddr;
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    @XmlAttribute
    public String getUserName()
    {
        return userName;
    }

    public BGSQueryLogEntry setActionId( String actionId)
    {
        this.actionId = actionId;
        return this;
    }

    public BGSQueryLogEntry setActionTitle( String actionTitle)
    {
        this.actionTitle = actionTitle;
        return this;
    }

    public BGSQueryLogEntry setContractId( int contractId)
    {
        this.contractId = contractId;
        return this;
    }

    public BGSQueryLogEntry setContractTitle( String contractTitle)
    {
        this.contractTitle = contractTitle;
        return this;
    }

    /**
     * Takes a java.util.Date; getFromRs passes a java.sql.Timestamp, which is a subclass of Date.
     */
    public BGSQueryLogEntry setDate( Date date)
    {
        this.date = date;
        return this;
    }

    public BGSQueryLogEntry setModuleId( String moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public BGSQueryLogEntry setModuleName( String moduleName)
    {
        this.moduleName = moduleName;
        return this;
    }

    public BGSQueryLogEntry setQueryString( String queryString)
    {
        this.queryString = queryString;
        return this;
    }

    public BGSQueryLogEntry setRemoteAddr( String remoteAddr)
    {
        this.remoteAddr = remoteAddr;
        return this;
    }

    public BGSQueryLogEntry setUserId( int userId)
    {
        this.userId = userId;
        return this;
    }

    public BGSQueryLogEntry setUserName( String userName)
    {
        this.userName = userName;
        return this;
    }

}
