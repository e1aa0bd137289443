/*
 * Contract search request: an id, text filters, a face type, label ids with an any-or-all switch,
 * visibility flags and a Page for paging. Setters return this for chaining. The defaults are
 * contractId 0, faceType -1 and all flags false; a consumer has to read these as "not given",
 * since no check happens here.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Set;
import ru.seltevo.common.model.Page;

public class ContractSearchParam
{
    /**
     * Defaults to 0, which a consumer has to read as "no specific contract".
     */
    private int contractId;
    private String title;
    private String comment;
    /**
     * Starts at -1, the same unset marker as in ContractFilters, so 0 stays a real face-type
     * value.
     */
    private int faceType = -1;
    /**
     * A Set, so repeated label ids count once. It stays null until set, which a consumer must tell
     * apart from an empty set.
     */
    private Set<Integer> contractLabelsIds;
    /**
     * Judging only by the name, this switches between matching any of the labels and all of them.
     * The default false takes effect whenever the caller does not set it.
     */
    private boolean inAllLabels;
    /**
     * All three show-flags default to false, so closed, hidden and sub contracts are left out
     * unless explicitly enabled.
     */
    private boolean showClosed;
    private boolean showHidden;
    private boolean showSubContracts;
    /**
     * Null until set. The search code must handle a missing Page, because no default is created
     * here.
     */
    private Page page;

    public ContractSearchParam()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractSearchParam setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractSearchParam setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractSearchParam setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getFaceType()
    {
        return faceType;
    }

    public ContractSearchParam setFaceType( int faceType )
    {
        this.faceType = faceType;
        return this;
    }

    public Set<Integer> getContractLabelsIds()
    {
        return contractLabelsIds;
    }

    public ContractSearchParam setContractLabelsIds( Set<Integer> contractLabelsIds )
    {
        this.contractLabelsIds = contractLabelsIds;
        return this;
    }

    public boolean isInAllLabels()
    {
        return inAllLabels;
    }

    public ContractSearchParam setInAllLabels( boolean inAllLabels )
    {
        this.inAllLabels = inAllLabels;
        return this;
    }

    public boolean isShowClosed()
    {
        return showClosed;
    }

    public ContractSearchParam setShowClosed( boolean showClosed )
    {
        this.showClosed = showClosed;
        return this;
    }

    public boolean isShowHidden()
    {
        return showHidden;
    }

    public ContractSearchParam setShowHidden( boolean showHidden )
    {
        this.showHidden = showHidden;
        return this;
    }

    public boolean isShowSubContracts()
    {
        return showSubContracts;
    }

    public ContractSearchParam setShowSubContracts( boolean showSubContracts )
    {
        this.showSubContracts = showSubContracts;
        return this;
    }

    public Page getPage()
    {
        return page;
    }

    public ContractSearchParam setPage( Page page )
    {
        this.page = page;
        return this;
    }

}
