/*
 * Describes a tariff group as a bean whose setters all return the same instance, so that it can be
 * built in one chained expression. The scalar settings are exposed as XML attributes through their
 * getters, and the plans in the group are kept as a list of TariffGroupTariff. The class is marked
 * as a directory item tied to its modified-event class and service class.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.model.IdTitle;

/**
 * Группа тарифов: набор тарифных планов, доступных договору, с режимом перехода.
 */
@DirectoryItem( eventClass = TariffGroupModifiedEvent.class, serviceClass = TariffService.class )
public class TariffGroup
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private int transferMode;
    private int daysForward;
    private int pos;
    private int domainId;
    /**
     * Starts as an empty list, but setPlanList stores whatever reference it is given, null
     * included, and keeps no copy.
     */
    private List<TariffGroupTariff> planList = new ArrayList<>();

    /**
     * The override and the one for setTitle only narrow the return type, so a chain that starts
     * with setId or setTitle keeps the TariffGroup type.
     */
    @Override
    public TariffGroup setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffGroup setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @XmlAttribute
    public int getTransferMode()
    {
        return transferMode;
    }

    public TariffGroup setTransferMode( int transferMode )
    {
        this.transferMode = transferMode;
        return this;
    }

    @XmlAttribute
    public int getDaysForward()
    {
        return daysForward;
    }

    public TariffGroup setDaysForward( int daysForward )
    {
        this.daysForward = daysForward;
        return this;
    }

    @XmlAttribute
    public int getPos()
    {
        return pos;
    }

    public TariffGroup setPos( int pos )
    {
        this.pos = pos;
        return this;
    }

    @XmlAttribute
    public int getDomainId()
    {
        return domainId;
    }

    public TariffGroup setDomainId( int domainId )
    {
        this.domainId = domainId;
        return this;
    }

    public List<TariffGroupTariff> getPlanList()
    {
        return planList;
    }

    public TariffGroup setPlanList( List<TariffGroupTariff> planList )
    {
        this.planList = planList;
        return this;
    }

    public void addPlanList( int tariffPlanId, String title, Date date1, Date date2, String comment )
    {
        // A null list left by setPlanList is recreated here, so adding still works after that.
        if( planList == null )
        {
            planList = new ArrayList<>();
        }
        // Each call appends one entry; no check is made for a plan id that is already in the list.
        planList.add( new TariffGroupTariff( tariffPlanId, title, date1, date2, comment ) );
    }
}
