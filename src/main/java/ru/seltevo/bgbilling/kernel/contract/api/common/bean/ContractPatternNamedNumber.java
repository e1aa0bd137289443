/*
 * Named number entry for contract patterns: an IdTitle with a comment, an index and a count. The
 * setId and setTitle overrides narrow return types so that all setters chain.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

public class ContractPatternNamedNumber extends IdTitle
{
    private String comment;
    /**
     * Both ints default to 0 until set.
     */
    private int index;
    private int countNumber;

    public ContractPatternNamedNumber()
    {
    }

    @Override
    public ContractPatternNamedNumber setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractPatternNamedNumber setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractPatternNamedNumber setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getIndex()
    {
        return index;
    }

    public ContractPatternNamedNumber setIndex( int index )
    {
        this.index = index;
        return this;
    }

    public int getCountNumber()
    {
        return countNumber;
    }

    public ContractPatternNamedNumber setCountNumber( int countNumber )
    {
        this.countNumber = countNumber;
        return this;
    }

}
