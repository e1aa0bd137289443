/*
 * Holds one contract status period (status code, object id, date range, comment and user) and
 * converts it to and from JSON. Setters store values as given and return this. clone builds a new
 * object through the same setters, so the copy shares both Date objects with the original. toJson
 * and fromJson undo each other only to the day: dates are written as yyyy-MM-dd, so any time of
 * day is lost, and null dates or a null comment are written as empty strings.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;

public class ContractStatus
{
    private int id;
    private int contractId;
    private int objectId;
    private int status;
    private Date dateFrom;
    private Date dateTo;
    private String comment;
    private int userId;

    public ContractStatus()
    {
    }

    public int getId()
    {
        return id;
    }

    public ContractStatus setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractStatus setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public ContractStatus setObjectId( int objectId )
    {
        this.objectId = objectId;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public ContractStatus setStatus( int status )
    {
        this.status = status;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ContractStatus setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ContractStatus setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractStatus setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractStatus setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    /**
     * Overrides Object.clone without calling super.clone, so the class needs no Cloneable.
     */
    @Override
    public ContractStatus clone()
    {
        return new ContractStatus().setId( id ).setContractId( contractId ).setObjectId( objectId ).setStatus( status )
            .setDateFrom( dateFrom ).setDateTo( dateTo ).setComment( comment ).setUserId( userId );
    }

    /**
     * JSON для данных отложенной задачи смены статуса; даты в формате yyyy-MM-dd.
     */
    public JSONObject toJson()
    {
        // A new SimpleDateFormat is made per call, since instances are not thread-safe and must
        // not be shared.
        SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
        return new JSONObject()
            .put( "id", id )
            .put( "contractId", contractId )
            .put( "objectId", objectId )
            .put( "status", status )
            .put( "dateFrom", dateFrom == null ? "" : format.format( dateFrom ) )
            .put( "dateTo", dateTo == null ? "" : format.format( dateTo ) )
            .put( "comment", comment == null ? "" : comment )
            .put( "userId", userId );
    }

    public static ContractStatus fromJson( JSONObject json )
    {
        SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );
        // Missing numeric keys become 0. optString with a null default gives null only when
        // "comment" is absent, so a null comment that toJson wrote as "" comes back as "", not
        // null.
        ContractStatus result = new ContractStatus()
            .setId( json.optInt( "id" ) )
            .setContractId( json.optInt( "contractId" ) )
            .setObjectId( json.optInt( "objectId" ) )
            .setStatus( json.optInt( "status" ) )
            .setComment( json.optString( "comment", null ) )
            .setUserId( json.optInt( "userId" ) );
        try
        {
            String dateFrom = json.optString( "dateFrom" );
            String dateTo = json.optString( "dateTo" );
            // An empty or missing date string becomes null. Anything else is parsed as yyyy-MM-dd,
            // and a ParseException is rethrown below as IllegalArgumentException.
            result.setDateFrom( dateFrom.isEmpty() ? null : format.parse( dateFrom ) );
            result.setDateTo( dateTo.isEmpty() ? null : format.parse( dateTo ) );
        }
        catch( ParseException e )
        {
            throw new IllegalArgumentException( e );
        }
        return result;
    }
}
