/*
 * Holds the limit settings returned by ContractLimitService.contractLimitParametersGet: a set of
 * contract label ids, seven integer bounds and three money amounts. Unlike the other beans in this
 * package its setters return void, so it cannot be built by chaining. The no-argument constructor
 * leaves the set and the amounts null and the integers 0, so readers must allow for null before
 * comparing amounts.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Set;

public class ContractLimitParameters
{
    /**
     * Stored by reference in both the constructor and the setter, so later changes to the caller's
     * set show through this bean.
     */
    private Set<Integer> contractLabelIds;
    private int maxNotPayoffed;
    private int maxPartialPayoffed;
    private int maxExpiredForBlock;
    private int minDays;
    private int maxDays;
    private int delayDays;
    /**
     * Kept as a bare int code; nothing here limits its range.
     */
    private int defaultMode;
    /**
     * The three BigDecimal fields have no zero default, unlike the amounts in the other beans
     * here.
     */
    private BigDecimal minSumm;
    private BigDecimal maxSumm;
    private BigDecimal minLimit;

    public ContractLimitParameters()
    {
    }

    /**
     * Seven int arguments come in a row and then three BigDecimal ones; passing two of the same
     * type in the wrong order still compiles, so match the field order given here exactly.
     */
    public ContractLimitParameters( Set<Integer> contractLabelIds, int maxNotPayoffed, int maxPartialPayoffed, int maxExpiredForBlock, int minDays, int maxDays, int delayDays, int defaultMode, BigDecimal minSumm, BigDecimal maxSumm, BigDecimal minLimit )
    {
        this.contractLabelIds = contractLabelIds;
        this.maxNotPayoffed = maxNotPayoffed;
        this.maxPartialPayoffed = maxPartialPayoffed;
        this.maxExpiredForBlock = maxExpiredForBlock;
        this.minDays = minDays;
        this.maxDays = maxDays;
        this.delayDays = delayDays;
        this.defaultMode = defaultMode;
        this.minSumm = minSumm;
        this.maxSumm = maxSumm;
        this.minLimit = minLimit;
    }

    public Set<Integer> getContractLabelIds()
    {
        return contractLabelIds;
    }

    public void setContractLabelIds( Set<Integer> contractLabelIds )
    {
        this.contractLabelIds = contractLabelIds;
    }

    public int getMaxNotPayoffed()
    {
        return maxNotPayoffed;
    }

    public void setMaxNotPayoffed( int maxNotPayoffed )
    {
        this.maxNotPayoffed = maxNotPayoffed;
    }

    public int getMaxPartialPayoffed()
    {
        return maxPartialPayoffed;
    }

    public void setMaxPartialPayoffed( int maxPartialPayoffed )
    {
        this.maxPartialPayoffed = maxPartialPayoffed;
    }

    public int getMaxExpiredForBlock()
    {
        return maxExpiredForBlock;
    }

    public void setMaxExpiredForBlock( int maxExpiredForBlock )
    {
        this.maxExpiredForBlock = maxExpiredForBlock;
    }

    public int getMinDays()
    {
        return minDays;
    }

    public void setMinDays( int minDays )
    {
        this.minDays = minDays;
    }

    public int getMaxDays()
    {
        return maxDays;
    }

    public void setMaxDays( int maxDays )
    {
        this.maxDays = maxDays;
    }

    public int getDelayDays()
    {
        return delayDays;
    }

    public void setDelayDays( int delayDays )
    {
        this.delayDays = delayDays;
    }

    public int getDefaultMode()
    {
        return defaultMode;
    }

    public void setDefaultMode( int defaultMode )
    {
        this.defaultMode = defaultMode;
    }

    public BigDecimal getMinSumm()
    {
        return minSumm;
    }

    public void setMinSumm( BigDecimal minSumm )
    {
        this.minSumm = minSumm;
    }

    public BigDecimal getMaxSumm()
    {
        return maxSumm;
    }

    public void setMaxSumm( BigDecimal maxSumm )
    {
        this.maxSumm = maxSumm;
    }

    public BigDecimal getMinLimit()
    {
        return minLimit;
    }

    public void setMinLimit( BigDecimal minLimit )
    {
        this.minLimit = minLimit;
    }

}
