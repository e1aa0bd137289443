/*
 * Holds one contract status log entry: contract and object ids, status code, three dates named
 * date, date1 and date2, user id and comment. It extends Id and overrides setId so that, like
 * every other setter here, setId returns this and a whole entry can be built in one chained
 * expression.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.util.Date;
import ru.seltevo.common.model.Id;

public class ContractStatusLog extends Id
{
    private int contractId;
    private int objectId;
    private int status;
    /**
     * The three date setters keep the Date references they are given; they do not copy them.
     */
    private Date date;
    private Date date1;
    private Date date2;
    private int userId;
    private String comment;

    public ContractStatusLog()
    {
    }

    /**
     * Delegates to the superclass and returns this typed as ContractStatusLog, so setId can start
     * a chain of the setters below.
     */
    @Override
    public ContractStatusLog setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractStatusLog setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public ContractStatusLog setObjectId( int objectId )
    {
        this.objectId = objectId;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public ContractStatusLog setStatus( int status )
    {
        this.status = status;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractStatusLog setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public Date getDate1()
    {
        return date1;
    }

    public ContractStatusLog setDate1( Date date1 )
    {
        this.date1 = date1;
        return this;
    }

    public Date getDate2()
    {
        return date2;
    }

    public ContractStatusLog setDate2( Date date2 )
    {
        this.date2 = date2;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractStatusLog setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractStatusLog setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

}
