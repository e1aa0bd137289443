/*
 * Tariff request for one service of a contract. The base class holds the domain, module, contract
 * and label ids, and serviceObject is fixed at construction. The bounds of the tariff period are
 * set afterwards through setters that return this for chaining.
 */
package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;

/**
 * Запрос расчёта абонентской платы по услуге договора: услуга и период действия тарифа.
 */
public class NPayTariffRequest
    extends AbstractTariffRequest<NPayServiceCost>
{
    private final NPayServiceObject serviceObject;
    /**
     * Both period bounds stay null until their setters are called, and each keeps the same
     * Calendar object the caller passed.
     */
    private Calendar tariffDateFrom;
    private Calendar tariffDateTo;

    public NPayTariffRequest( int domainId, int moduleId, int contractId, List<Integer> contractLabelIds, NPayServiceObject serviceObject )
    {
        super( domainId, moduleId, contractId, contractLabelIds );
        this.serviceObject = serviceObject;
    }

    public NPayServiceObject getServiceObject()
    {
        return serviceObject;
    }

    public Calendar getTariffDateFrom()
    {
        return tariffDateFrom;
    }

    public NPayTariffRequest setTariffDateFrom( Calendar tariffDateFrom )
    {
        this.tariffDateFrom = tariffDateFrom;
        return this;
    }

    public Calendar getTariffDateTo()
    {
        return tariffDateTo;
    }

    public NPayTariffRequest setTariffDateTo( Calendar tariffDateTo )
    {
        this.tariffDateTo = tariffDateTo;
        return this;
    }
}
