/*
 * Carries the filters for a tariff plan search, namely module ids, label ids, a usage mode and a
 * title mask; the setters return the instance for chaining.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.List;

/**
 * Условия поиска тарифных планов; showActual: 0 - не используемые, 1 - используемые, 2 - все.
 */
public class TariffPlanSearchParameters
{
    /**
     * Both lists start null, and the setters store the given reference, not a copy.
     */
    private List<Integer> moduleIds;
    private List<Integer> labelIds;
    /**
     * The default of 2 picks the all mode, so a new object does not filter by usage until it is
     * set to 0 or 1.
     */
    private int showActual = 2;
    private String titleMask;

    public List<Integer> getModuleIds()
    {
        return moduleIds;
    }

    public TariffPlanSearchParameters setModuleIds( List<Integer> moduleIds )
    {
        this.moduleIds = moduleIds;
        return this;
    }

    public List<Integer> getLabelIds()
    {
        return labelIds;
    }

    public TariffPlanSearchParameters setLabelIds( List<Integer> labelIds )
    {
        this.labelIds = labelIds;
        return this;
    }

    public int getShowActual()
    {
        return showActual;
    }

    public TariffPlanSearchParameters setShowActual( int showActual )
    {
        this.showActual = showActual;
        return this;
    }

    public String getTitleMask()
    {
        return titleMask;
    }

    public TariffPlanSearchParameters setTitleMask( String titleMask )
    {
        this.titleMask = titleMask;
        return this;
    }
}
