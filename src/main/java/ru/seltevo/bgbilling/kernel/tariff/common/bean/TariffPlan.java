/*
 * Holds the settings of one tariff plan: a used flag, a web title with the flag useTitleInWeb,
 * contract filters by label ids, face and mask, and text for config, comment and description.
 * Every setter returns the instance for chaining, including the setId and setTitle overrides that
 * narrow the return type. Only some getters carry XmlAttribute; the label id list, config and
 * description do not.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffPlanModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план.
 */
@DirectoryItem( eventClass = TariffPlanModifiedEvent.class, serviceClass = TariffService.class )
public class TariffPlan
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private boolean used;
    private String titleWeb;
    /**
     * Starts true while used starts false, so a new plan has this flag set until it is cleared.
     */
    private boolean useTitleInWeb = true;
    /**
     * Starts as an empty list; the setter stores the given reference, null included, so later
     * changes to the caller's list show here.
     */
    private List<Integer> filterContractLabelIds = new ArrayList<>();
    private int filterFace;
    private String filterMask;
    private String config;
    private String comment;
    private String description;

    @Override
    public TariffPlan setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffPlan setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @XmlAttribute
    public boolean isUsed()
    {
        return used;
    }

    public TariffPlan setUsed( boolean used )
    {
        this.used = used;
        return this;
    }

    @XmlAttribute
    public String getTitleWeb()
    {
        return titleWeb;
    }

    public TariffPlan setTitleWeb( String titleWeb )
    {
        this.titleWeb = titleWeb;
        return this;
    }

    @XmlAttribute
    public boolean isUseTitleInWeb()
    {
        return useTitleInWeb;
    }

    public TariffPlan setUseTitleInWeb( boolean useTitleInWeb )
    {
        this.useTitleInWeb = useTitleInWeb;
        return this;
    }

    public List<Integer> getFilterContractLabelIds()
    {
        return filterContractLabelIds;
    }

    public TariffPlan setFilterContractLabelIds( List<Integer> filterContractLabelIds )
    {
        this.filterContractLabelIds = filterContractLabelIds;
        return this;
    }

    @XmlAttribute
    public int getFilterFace()
    {
        return filterFace;
    }

    public TariffPlan setFilterFace( int filterFace )
    {
        this.filterFace = filterFace;
        return this;
    }

    @XmlAttribute
    public String getFilterMask()
    {
        return filterMask;
    }

    public TariffPlan setFilterMask( String filterMask )
    {
        this.filterMask = filterMask;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public TariffPlan setConfig( String config )
    {
        this.config = config;
        return this;
    }

    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    public TariffPlan setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public TariffPlan setDescription( String description )
    {
        this.description = description;
        return this;
    }
}
