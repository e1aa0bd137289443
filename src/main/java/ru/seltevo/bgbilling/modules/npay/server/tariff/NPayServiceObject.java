/*
 * Fixed pair of a contract's service id and its own cost; both are set in the constructor and only
 * read after that.
 */
package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.math.BigDecimal;

/**
 * Услуга абонентской платы договора; собственная стоимость (null - по тарифу).
 */
public class NPayServiceObject
{
    private final int serviceId;
    private final BigDecimal cost;

    public NPayServiceObject( int serviceId, BigDecimal cost )
    {
        this.serviceId = serviceId;
        this.cost = cost;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public BigDecimal getCost()
    {
        return cost;
    }
}
