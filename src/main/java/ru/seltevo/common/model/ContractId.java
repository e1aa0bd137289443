/*
 * Serializable bean with one contract code, exposed through ContractIdable and written as an XML
 * attribute.
 */
package ru.seltevo.common.model;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Бин с кодом договора.
 */
public class ContractId
    implements Serializable, ContractIdable
{
    private static final long serialVersionUID = 1L;

    private int contractId;

    public ContractId()
    {
    }

    public ContractId( int contractId )
    {
        this.contractId = contractId;
    }

    @Override
    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    /**
     * Returns this so calls can be chained; the default constructor leaves the code at 0.
     */
    public ContractId setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }
}
