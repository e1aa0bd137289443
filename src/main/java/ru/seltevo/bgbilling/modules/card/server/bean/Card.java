/*
 * Holds one payment card row as CardDao reads it: identity, number and PIN, validity dates,
 * status, pay service, payment type, face value and contract. It is a mutable bean. CardDao fills
 * it from the card table and, when an activation succeeds, writes the new status back into it.
 */
package ru.seltevo.bgbilling.modules.card.server.bean;

import java.util.Date;

/**
 * Карта оплаты: номер и ПИН-код, период действия, номинал, тип платежа и услуга, которой
 * пополняется договор. status: 0 - заблокирована, 1 - готова, 2 - активирована для логина,
 * 3 - активирована для баланса.
 */
public class Card
{
    /**
     * Database row id; CardDao.activated finds the row to update by this id.
     */
    private long id;
    private String number;
    private String cardPinCode;
    private Date dateBegin;
    private Date dateEnd;
    /**
     * CardDao.activated changes a card only while its stored status is 1, and copies the new code
     * here only when the update hits a row.
     */
    private int status;
    private int servicePayId;
    private int paymentType;
    /**
     * Kept as text. CardDao fills it with BigDecimal.toPlainString, which never uses exponent
     * notation, so a stored 1E+2 reads as 100.
     */
    private String summa;
    /**
     * The caller sets this before CardDao.activated, which writes it into the row's cid column.
     */
    private int contractId;

    public long getId()
    {
        return id;
    }

    public void setId( long id )
    {
        this.id = id;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber( String number )
    {
        this.number = number;
    }

    public String getCardPinCode()
    {
        return cardPinCode;
    }

    public void setCardPinCode( String cardPinCode )
    {
        this.cardPinCode = cardPinCode;
    }

    public Date getDateBegin()
    {
        return dateBegin;
    }

    public void setDateBegin( Date dateBegin )
    {
        this.dateBegin = dateBegin;
    }

    public Date getDateEnd()
    {
        return dateEnd;
    }

    public void setDateEnd( Date dateEnd )
    {
        this.dateEnd = dateEnd;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public int getServicePayId()
    {
        return servicePayId;
    }

    public void setServicePayId( int servicePayId )
    {
        this.servicePayId = servicePayId;
    }

    public int getPaymentType()
    {
        return paymentType;
    }

    public void setPaymentType( int paymentType )
    {
        this.paymentType = paymentType;
    }

    /** Номинал карты в виде десятичного числа. */
    public String getSumma()
    {
        return summa;
    }

    public void setSumma( String summa )
    {
        this.summa = summa;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }
}
