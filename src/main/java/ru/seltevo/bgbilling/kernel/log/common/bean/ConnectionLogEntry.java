/*
 * Plain mutable bean for one connection log record: getters return the stored values and setters
 * assign them without checks, returning nothing, so calls cannot be chained.
 */
package ru.seltevo.bgbilling.kernel.log.common.bean;

import java.util.Date;

/**
 * Запись журнала соединений: соединение устройства, тип записи и где в журнале данных лежат запрос
 * и ответ (код журнала, блок, позиция)
 */
public class ConnectionLogEntry
{
    /**
     * Numeric fields stay 0 and object fields null until their setters are called.
     */
    private int id;
    private int applicationId;
    private int deviceId;
    private int devicePort;
    /**
     * The only long field; the other ids are int.
     */
    private long connectionId;
    /**
     * The setter stores the given Date object and the getter returns that same object, so later
     * changes to it show in the entry.
     */
    private Date time;
    private String acctSessId;
    private int logType;
    /**
     * Request location is three parts read together: data log id, chunk and position.
     */
    private int requestDataLogId;
    private int requestChunkId;
    private int requestPosition;
    /**
     * Response location mirrors the request fields with the same three parts.
     */
    private int responseDataLogId;
    private int responseChunkId;
    private int responsePosition;
    private String identifier;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId( int applicationId )
    {
        this.applicationId = applicationId;
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId( int deviceId )
    {
        this.deviceId = deviceId;
    }

    public int getDevicePort()
    {
        return devicePort;
    }

    public void setDevicePort( int devicePort )
    {
        this.devicePort = devicePort;
    }

    public long getConnectionId()
    {
        return connectionId;
    }

    public void setConnectionId( long connectionId )
    {
        this.connectionId = connectionId;
    }

    public Date getTime()
    {
        return time;
    }

    /**
     * Stores the reference as given, without copying.
     */
    public void setTime( Date time )
    {
        this.time = time;
    }

    public String getAcctSessId()
    {
        return acctSessId;
    }

    public void setAcctSessId( String acctSessId )
    {
        this.acctSessId = acctSessId;
    }

    public int getLogType()
    {
        return logType;
    }

    public void setLogType( int logType )
    {
        this.logType = logType;
    }

    public int getRequestDataLogId()
    {
        return requestDataLogId;
    }

    public void setRequestDataLogId( int requestDataLogId )
    {
        this.requestDataLogId = requestDataLogId;
    }

    public int getRequestChunkId()
    {
        return requestChunkId;
    }

    public void setRequestChunkId( int requestChunkId )
    {
        this.requestChunkId = requestChunkId;
    }

    public int getRequestPosition()
    {
        return requestPosition;
    }

    public void setRequestPosition( int requestPosition )
    {
        this.requestPosition = requestPosition;
    }

    public int getResponseDataLogId()
    {
        return responseDataLogId;
    }

    public void setResponseDataLogId( int responseDataLogId )
    {
        this.responseDataLogId = responseDataLogId;
    }

    public int getResponseChunkId()
    {
        return responseChunkId;
    }

    public void setResponseChunkId( int responseChunkId )
    {
        this.responseChunkId = responseChunkId;
    }

    public int getResponsePosition()
    {
        return responsePosition;
    }

    public void setResponsePosition( int responsePosition )
    {
        this.responsePosition = responsePosition;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Accepts null, since there is no check.
     */
    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }
}
