/*
 * Carries the values a contract status change works with: a set of status codes, a list of dates,
 * one selected date and three flags about cancelling and future changes. It has no logic of its
 * own; every setter stores its argument as given and returns this, so the object is filled by a
 * chain of calls.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class ContractStatusChangeParameters
{
    /**
     * The set and the list are kept by reference, not copied, so whoever supplied them can still
     * change them; both stay null until set.
     */
    private Set<Integer> changeableStatuses;
    private List<Date> dateList;
    private Date date;
    /**
     * All three flags are false on a new instance.
     */
    private boolean canCancel;
    private boolean hasFutureChange;
    private boolean hasManyFutureChanges;

    public ContractStatusChangeParameters()
    {
    }

    public Set<Integer> getChangeableStatuses()
    {
        return changeableStatuses;
    }

    public ContractStatusChangeParameters setChangeableStatuses( Set<Integer> changeableStatuses )
    {
        this.changeableStatuses = changeableStatuses;
        return this;
    }

    public List<Date> getDateList()
    {
        return dateList;
    }

    public ContractStatusChangeParameters setDateList( List<Date> dateList )
    {
        this.dateList = dateList;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractStatusChangeParameters setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public boolean isCanCancel()
    {
        return canCancel;
    }

    public ContractStatusChangeParameters setCanCancel( boolean canCancel )
    {
        this.canCancel = canCancel;
        return this;
    }

    public boolean isHasFutureChange()
    {
        return hasFutureChange;
    }

    public ContractStatusChangeParameters setHasFutureChange( boolean hasFutureChange )
    {
        this.hasFutureChange = hasFutureChange;
        return this;
    }

    public boolean isHasManyFutureChanges()
    {
        return hasManyFutureChanges;
    }

    public ContractStatusChangeParameters setHasManyFutureChanges( boolean hasManyFutureChanges )
    {
        this.hasManyFutureChanges = hasManyFutureChanges;
        return this;
    }

}
