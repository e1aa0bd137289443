/*
 * Base type for kernel events. It holds module, plugin, contract, super-contract and user ids, a
 * creation timestamp, a source string and a logging flag. Field access binds every non-static,
 * non-transient field to XML, and the class also takes part in Java serialization. The public
 * constructors stamp the current time, while the protected no-arg constructor leaves every id and
 * the timestamp at -1. prepareMessage copies the routing ids onto a JMS message, and toString
 * builds a summary that subclasses extend through the protected toString(StringBuilder) hook.
 */
package ru.seltevo.bgbilling.kernel.event.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.jms.JMSException;
import javax.jms.Message;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.SerialUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Event extends BGLogger implements Serializable {

    /**
     * Computed by SerialUtils from the class object at class initialisation rather than written as
     * a literal.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(Event.class);
    /**
     * Sentinel -1 values; toString prints "no" or "global" in their place instead of the number.
     */
    protected static final int NO_MODULE = -1;
    protected static final int NO_PLUGIN = -1;
    protected static final int CONTRACT_GLOBAL = -1;
    @XmlAttribute(name = "ts")
    private long timestamp = -1;
    @XmlAttribute
    private int moduleId = NO_MODULE;
    @XmlAttribute
    private int pluginId = NO_PLUGIN;
    @XmlAttribute(name = "cid")
    private int contractId = CONTRACT_GLOBAL;
    @XmlAttribute(name = "scid")
    private int superContractId = -1;
    @XmlAttribute
    private int userId = -1;
    /**
     * Transient, so it is skipped by Java serialization and also by field-access XML binding; it
     * must be set again with setMessageID after transfer.
     */
    transient String messageID;
    @XmlAttribute(name = "lg")
    private boolean logFunctionProcess = true;
    @XmlAttribute
    private String source;
    /**
     * Lazy cache for getTime; being transient, it is rebuilt from timestamp after deserialization.
     */
    private transient Calendar generateTime;

    /**
     * timestamp stays -1 here, so getTime on such an instance yields a calendar one millisecond
     * before the epoch unless ts is filled in later.
     */
    protected Event() {
        userId = -1;
    }

    public Event(int moduleId, int pluginId, int contractId, int userId) {
        this.timestamp = System.currentTimeMillis();
        this.moduleId = moduleId;
        this.pluginId = pluginId;
        this.contractId = contractId;
        this.userId = userId;
    }

    public Event(int moduleId, int contractId, int userId) {
        this(moduleId, NO_PLUGIN, contractId, userId);
    }

    /**
     * Only moduleId, pluginId, cid and scid are set as message properties; userId, timestamp and
     * source are not.
     */
    public void prepareMessage(Message message) throws JMSException {
        message.setIntProperty("moduleId", moduleId);
        message.setIntProperty("pluginId", pluginId);
        message.setIntProperty("cid", contractId);
        message.setIntProperty("scid", superContractId);
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getContractId() {
        return contractId;
    }

    public int getSuperContractId() {
        return superContractId;
    }

    public int getUserId() {
        return userId;
    }

    @Deprecated
    public int getTypeId() {
        return -1;
    }

    @Deprecated
    public Calendar getGenerateTime() {
        return getTime();
    }

    /**
     * Built once and then reused, so a caller that mutates the returned Calendar changes what
     * later calls return.
     */
    public Calendar getTime() {
        if (generateTime == null) {
            generateTime = new GregorianCalendar();
            generateTime.setTimeInMillis(timestamp);
        }
        return generateTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPluginId() {
        return pluginId;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getMessageID() {
        return messageID;
    }

    /**
     * Uses the argument class, not this object's class; for example, String.class gives
     * "BG.Event.java.lang.String".
     */
    public String getDestination(final Class<?> clazz) {
        return "BG.Event." + clazz.getName();
    }

    public boolean isLogFunctionProcess() {
        return logFunctionProcess;
    }

    public void setLogFunctionProcess(boolean logFunctionProcess) {
        this.logFunctionProcess = logFunctionProcess;
    }

    /**
     * Default for subclasses, which may override it; nothing in this class reads it.
     */
    protected boolean serializeAsObject() {
        return false;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Empty hook called from toString after userId and before source, so subclass fields appear in
     * the middle of the summary.
     */
    protected void toString(StringBuilder sb) {
    }

    @Override
    public String toString() {
        // For example, moduleId -1, pluginId -1 and contractId 5 give "moduleId: no; pluginId: no;
        // contractId: 5"; superContractId and userId are always printed raw.
        StringBuilder result = new StringBuilder(50)
                .append("Event[")
                .append(getClass().getName())
                .append("] moduleId: ").append(moduleId != NO_MODULE ? moduleId : "no")
                .append("; pluginId: ").append(pluginId != NO_PLUGIN ? pluginId : "no")
                .append("; contractId: ").append(contractId != CONTRACT_GLOBAL ? contractId : "global")
                .append("; superContractId: ").append(superContractId)
                .append("; userId: ").append(userId);
        toString(result);
        result
                .append("; source: ").append(source)
                .append("; timestamp: ").append(timestamp)
        ;
        return result.toString();
    }
}
