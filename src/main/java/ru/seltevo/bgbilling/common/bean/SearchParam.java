/*
 * Holds the filter for a search over payment transactions: record id, status, payment type,
 * method, contract title and contract id. Each setter returns the same instance, so a caller can
 * chain calls and fill only the fields it needs. Int fields left unset stay 0 and object fields
 * left unset stay null.
 */
package ru.seltevo.bgbilling.common.bean;

import ru.seltevo.bgbilling.common.bean.emuns.PaymentType;

/**
 * Условия поиска транзакций оплаты.
 */
public class SearchParam
{
    private int recordId;
    private String status;
    /**
     * Null until setType is called. PaymentType also offers NO_SELECT besides AUTO and SINGLE, so
     * "all types" can be stated explicitly.
     */
    private PaymentType type;
    private String method;
    private String contractTitle;
    private int contractId;

    public int getRecordId()
    {
        return recordId;
    }

    public SearchParam setRecordId( int recordId )
    {
        this.recordId = recordId;
        return this;
    }

    public String getStatus()
    {
        return status;
    }

    public SearchParam setStatus( String status )
    {
        this.status = status;
        return this;
    }

    public PaymentType getType()
    {
        return type;
    }

    public SearchParam setType( PaymentType type )
    {
        this.type = type;
        return this;
    }

    public String getMethod()
    {
        return method;
    }

    public SearchParam setMethod( String method )
    {
        this.method = method;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public SearchParam setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public SearchParam setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }
}
