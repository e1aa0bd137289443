/*
 * Data bean for one billing period of a contract, passed between the web service and server code,
 * with fluent setters that each return this so calls can be chained. The server's update path
 * checks contractId and period, overwrites userId with the calling user, and uses
 * generateCloseEvent, sentCloseEvent and the period's end to decide whether to schedule a
 * close-event job.
 */
package ru.seltevo.bgbilling.kernel.contract.period.common.bean;

import java.time.LocalDateTime;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.xml.XmlAdapters;

public class ContractPeriod extends Id
{
    private int contractId;
    private int userId;
    private PeriodWithTime period;
    private LocalDateTime lastUpdate;
    /**
     * When true, saving the period schedules a close event at the period's end, as long as
     * sentCloseEvent is still false and the period has an end.
     */
    private boolean generateCloseEvent;
    private boolean sentCloseEvent;
    private long jobId;

    public ContractPeriod()
    {
    }

    public ContractPeriod( int id )
    {
        setId( id );
    }

    /**
     * Overridden only to narrow the return type, so new ContractPeriod().setId(5).setContractId(7)
     * chains without a cast.
     */
    @Override
    public ContractPeriod setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractPeriod setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractPeriod setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public PeriodWithTime getPeriod()
    {
        return period;
    }

    public ContractPeriod setPeriod( PeriodWithTime period )
    {
        this.period = period;
        return this;
    }

    /**
     * The adapter on the getter tells JAXB how to convert the LocalDateTime when the bean is
     * written to or read from XML.
     */
    @XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class )
    public LocalDateTime getLastUpdate()
    {
        return lastUpdate;
    }

    public ContractPeriod setLastUpdate( LocalDateTime lastUpdate )
    {
        this.lastUpdate = lastUpdate;
        return this;
    }

    public boolean isGenerateCloseEvent()
    {
        return generateCloseEvent;
    }

    public ContractPeriod setGenerateCloseEvent( boolean generateCloseEvent )
    {
        this.generateCloseEvent = generateCloseEvent;
        return this;
    }

    public boolean isSentCloseEvent()
    {
        return sentCloseEvent;
    }

    public ContractPeriod setSentCloseEvent( boolean sentCloseEvent )
    {
        this.sentCloseEvent = sentCloseEvent;
        return this;
    }

    public long getJobId()
    {
        return jobId;
    }

    public ContractPeriod setJobId( long jobId )
    {
        this.jobId = jobId;
        return this;
    }

}
