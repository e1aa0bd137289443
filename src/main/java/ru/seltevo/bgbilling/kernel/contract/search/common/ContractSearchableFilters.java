/*
 * Carries the four contract-search filter values that ContractSearchService.search receives as
 * separate parameters, in the same order, in a form ContractSearchable.search accepts. Unlike the
 * other beans here, its setters return void and cannot be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

public class ContractSearchableFilters
{
    private int typeContract;
    private boolean showSubContracts;
    private boolean showClosed;
    private boolean showHidden;

    /**
     * The empty constructor leaves typeContract at 0 and all three show flags false.
     */
    public ContractSearchableFilters()
    {
    }

    public ContractSearchableFilters( int typeContract, boolean showSubContracts, boolean showClosed, boolean showHidden )
    {
        this.typeContract = typeContract;
        this.showSubContracts = showSubContracts;
        this.showClosed = showClosed;
        this.showHidden = showHidden;
    }

    public int getTypeContract()
    {
        return typeContract;
    }

    public void setTypeContract( int typeContract )
    {
        this.typeContract = typeContract;
    }

    public boolean isShowSubContracts()
    {
        return showSubContracts;
    }

    public void setShowSubContracts( boolean showSubContracts )
    {
        this.showSubContracts = showSubContracts;
    }

    public boolean isShowClosed()
    {
        return showClosed;
    }

    public void setShowClosed( boolean showClosed )
    {
        this.showClosed = showClosed;
    }

    public boolean isShowHidden()
    {
        return showHidden;
    }

    public void setShowHidden( boolean showHidden )
    {
        this.showHidden = showHidden;
    }

}
