/*
 * Local event describing the creation of a contract from a pattern. It carries a check flag and an
 * optional parameter map. It also holds an error text and a validity period, which stay empty
 * until a setter fills them.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;

public class ContractCreateEvent
    extends LocalEvent
{
    private ContractPattern pattern;
    private boolean check;
    private String error;
    private Date dateFrom;
    private Date dateTo;
    private Map<String, Object> params;

    /**
     * This constructor never assigns params, so getParams returns null for events built this way.
     */
    @Deprecated
    public ContractCreateEvent( int userId, int contractId, ContractPattern pattern, boolean check )
    {
        super( 0, contractId, userId );
        this.pattern = pattern;
        this.check = check;
    }

    public ContractCreateEvent( int userId, int contractId, ContractPattern pattern, Map<String, Object> params, boolean check )
    {
        super( 0, contractId, userId );
        this.pattern = pattern;
        this.params = params;
        this.check = check;
    }

    public Map<String, Object> getParams()
    {
        return params;
    }

    /**
     * The error is kept in this event's own field; getError returns null until setError is called.
     */
    @Override
    public String getError()
    {
        return error;
    }

    @Override
    public void setError( String error )
    {
        this.error = error;
    }

    public ContractPattern getPattern()
    {
        return pattern;
    }

    public boolean isCheck()
    {
        return check;
    }

    /**
     * dateFrom and dateTo start as null because neither constructor assigns them.
     */
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }
}
