/*
 * Filter settings for contract lists, built through chainable setters. The defaults are faceType
 * -1, a zero group mask and all flags false. A consumer therefore has to distinguish these unset
 * values from real choices.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

public class ContractFilters
{
    private String title;
    private String comment;
    /**
     * Initialised to -1 rather than 0, so 0 stays available as a real face-type value and -1 marks
     * "not chosen".
     */
    private int faceType = -1;
    /**
     * Defaults to 0, meaning no group bits are set.
     */
    private long groupMask;
    /**
     * These three flags all default to false until a caller turns them on.
     */
    private boolean subContracts;
    private boolean closed;
    private boolean hidden;

    public ContractFilters()
    {
    }

    public String getTitle()
    {
        return title;
    }

    public ContractFilters setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractFilters setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getFaceType()
    {
        return faceType;
    }

    public ContractFilters setFaceType( int faceType )
    {
        this.faceType = faceType;
        return this;
    }

    public long getGroupMask()
    {
        return groupMask;
    }

    public ContractFilters setGroupMask( long groupMask )
    {
        this.groupMask = groupMask;
        return this;
    }

    public boolean isSubContracts()
    {
        return subContracts;
    }

    public ContractFilters setSubContracts( boolean subContracts )
    {
        this.subContracts = subContracts;
        return this;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public ContractFilters setClosed( boolean closed )
    {
        this.closed = closed;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public ContractFilters setHidden( boolean hidden )
    {
        this.hidden = hidden;
        return this;
    }

}
